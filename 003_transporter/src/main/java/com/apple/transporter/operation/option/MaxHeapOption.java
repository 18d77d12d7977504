/*
 * Builds an option entry whose name and help text are derived from a default heap size given in
 * bytes.
 */
package com.apple.transporter.operation.option;

public class MaxHeapOption extends BaseOption {

    private static final long serialVersionUID = 6634947295449880826L;

    static final Long Kilobyte = 1024L;
    static final Long Megabyte = Kilobyte * Kilobyte;
    static final Long Gigabyte = Megabyte * Kilobyte;

    /**
     * Example: xmMemory 1073741824 gives the option name "Xmx2048m" and text citing a 1024MB
     * default and a 2-gigabyte heap. Integer division means a doubled size below one gigabyte
     * prints as 0 gigabytes.
     */
    public MaxHeapOption(final long xmMemory) {
        super("Xmx" + (xmMemory * 2) / Megabyte + "m",
                false,
                "Specifies that you want to change the Java Virtual Machine's (JVM) allocated memory " +
                        "by increasing the JVM heap size.  By default, Transporter uses a " + xmMemory / Megabyte + "MB heap size. " +
                        "You can use the -Xmx" + (xmMemory * 2) / Megabyte + "m option to specify a " + (xmMemory * 2) / Gigabyte + "-gigabyte " +
                        "(GB) heap size. Apple recommends, if needed, increasing the heap size to " + (xmMemory * 2) / Megabyte + "MB by specifying the " +
                        "-Xmx" + (xmMemory * 2) / Megabyte + "m (or -Xmx" + (xmMemory * 2) / Gigabyte + "g) option and adjusting as needed.");
    }

}
