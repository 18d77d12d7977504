/*
 * Declares the escapeXML flag, default true, which may take one optional boolean argument, and
 * reads the setting back from the system property of the same name.
 */
package com.apple.transporter.operation.option;

public class EscapeXMLOption extends FlagOption {

    public static final String NAME = "escapeXML";

    private static final Boolean DEFAULT_VALUE = true;

    public EscapeXMLOption() {
        super("escapeXML",
                "The -escapeXML option directs iTMSTransporter to replace non-ASCII characters with XML numeric entity references in the XML output. If you would like " +
                "human readable characters specify \"-escapeXML false\". You must also specify the \"-outputFormat xml\" option as part of your command. " +
                "Note: Using \"-escapeXML false\" may not work correctly on the Microsoft Windows platform. " +
                "The default value is " + DEFAULT_VALUE + ".",
                DEFAULT_VALUE);
        this.setOptionalArg(true);
        this.setArgName("boolean");
        this.setMaxArgumentValues(1);
    }

    public static boolean isEnabled() {
        // An unset property falls back to the default text true. Boolean.parseBoolean then returns
        // true only for true in any case, so yes or 1 turns escaping off.
        String escape = System.getProperty(EscapeXMLOption.NAME, DEFAULT_VALUE.toString());
        return Boolean.parseBoolean(escape);
    }
}
