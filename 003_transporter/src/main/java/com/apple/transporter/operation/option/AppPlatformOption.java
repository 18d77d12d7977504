/*
 * Defines the -app_platform option. validate rejects a given value that matches no AppPlatform
 * spelling. appPlatform and hasAppPlatform read the stored system property and translate it to the
 * web service value.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class AppPlatformOption extends BaseOption implements Validatable  {

    private static final long serialVersionUID = -3053112695969461363L;

    private static final String ARGUMENT_DICT__APP_PLATFORM_KEY = "app_platform";

    /**
     * Constructor for the `-app_platform` option.
     */
    public AppPlatformOption() {
        super(
                ARGUMENT_DICT__APP_PLATFORM_KEY,
                true,
                "The -app_platform option values are 'ios', 'macos', 'appletvos', and " +
                        "'appletvtemplate'."
        );
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (!commandLine.hasOption(getOpt())) {
            return;
        }

        // Uses the same matching as appPlatform, so any accepted spelling such as "tvos" passes,
        // although the help text lists only four names.
        String value = commandLine.getOptionValue(getOpt());
        AppPlatform platform = AppPlatform.forStringValue(value);
        if (null == platform) {
            throw new OptionValidationException(
                    "The value of " + value + " is not valid for " + getOpt() + "."
            );
        }
    }

    /**
     * Returns the web service value for the stored option, or null when it is unset or matches
     * nothing. Example: "macos" gives "osx", and "tvos" gives "appletvos".
     */
    public static String appPlatform() {
        String value = System.getProperty(ARGUMENT_DICT__APP_PLATFORM_KEY);
        AppPlatform platform = AppPlatform.forStringValue(value);
        if (null == platform) {
            return null;
        }
        else {
            return platform.webServiceValue;
        }
    }

    /**
     * True whenever the stored value matches a platform, since every webServiceValue is non-empty.
     */
    public static boolean hasAppPlatform() {
        String appPlatform =  appPlatform();
        return appPlatform != null && appPlatform.length() > 0;
    }
}
