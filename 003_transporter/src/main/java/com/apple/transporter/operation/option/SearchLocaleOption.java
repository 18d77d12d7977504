/*
 * Declares the optional -searchLocale option, which may be repeated. Processing merges all its
 * values into one comma-separated system property, and validation accepts it only in the
 * lookupArtist mode.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class SearchLocaleOption extends BaseOption implements Validatable
{
    private static final long serialVersionUID = -1244598613939496490L;

    private static final String OPTION_NAME = "searchLocale";

    public SearchLocaleOption()
    {
        super(OPTION_NAME, true,
                "The -" + OPTION_NAME
                        + " option value specifies the locale(s) codes to search.  The option may be specified multiple times or once with the locale codes separated by a comma.");
        setRequired(false);
    }

    @Override
    public void process(CommandLine commandLine)
    {
        String[] values = commandLine.getOptionValues(getOpt());

        if (values != null)
        {
            StringBuilder sb = new StringBuilder();

            for (String v : values)
            {
                // Each value is split on commas and rejoined, so "-searchLocale en,fr
                // -searchLocale de" stores "en,fr,de". Pieces are not trimmed, and empty pieces
                // are kept.
                String[] split = v.split(",");

                for (String splitV : split)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(',');
                    }

                    sb.append(splitV);
                }
            }

            System.setProperty(OPTION_NAME, sb.toString());
        }
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        if (commandLine.hasOption("m"))
        {
            // The mode comes from the "m" system property first, and from the command line only
            // when that property is unset.
            String mode = System.getProperty("m");

            if (null == mode)
            {
                mode = commandLine.getOptionValue("m");
            }

            if (!mode.equals("lookupArtist"))
            {
                throw new OptionValidationException(OPTION_NAME + " option is not valid for the mode: " + mode);
            }
        }
    }

    /**
     * Returns null when process has not stored any locale.
     */
    public static String searchLocale()
    {
        return System.getProperty(OPTION_NAME);
    }
}
