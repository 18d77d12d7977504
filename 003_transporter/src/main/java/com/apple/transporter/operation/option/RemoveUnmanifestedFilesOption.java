/*
 * Declares the -removeUnmanifestedFiles switch, which takes no value. Processing records the
 * switch as a system property, and shouldRemoveUnmanifestedFiles reads that property back.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class RemoveUnmanifestedFilesOption extends BaseOption
{
    private static final long serialVersionUID = -1948789856483009070L;

    public RemoveUnmanifestedFilesOption()
    {
        super("removeUnmanifestedFiles", false,
                "The -" + "removeUnmanifestedFiles" + " switch instructs Transporter to remove unmanifested files.");
    }

    @Override
    public void process(CommandLine commandLine)
    {
        super.process(commandLine);

        if (commandLine.hasOption(getOpt()))
        {
            System.setProperty("removeUnmanifestedFiles", "true");
        }
    }

    public static boolean shouldRemoveUnmanifestedFiles()
    {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so this
        // returns false until process has seen the switch.
        return Boolean.getBoolean("removeUnmanifestedFiles");
    }
}
