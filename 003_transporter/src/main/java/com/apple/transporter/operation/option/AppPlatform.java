/*
 * Lists the app platforms, each with the name shown to users, the value sent to the web service
 * and the spellings accepted on input.
 */
package com.apple.transporter.operation.option;

public enum AppPlatform {
    AppleTVOS("tvOS", "appletvos", new String[]{"appletvos", "tvos"}),
    AppleTVTemplate("Apple TV Template", "appletvtemplate", new String[]{"appletvtemplate"}),
    IOS("iOS", "ios", new String[]{"ios", "watchos"}),
    MacOS("macOS", "osx", new String[]{"macos", "osx"}),
    ;

    public final String displayValue;
    public final String webServiceValue;
    public final String[] optionalValues;

    AppPlatform(String displayValue, String webServiceValue, String[] optionalValues) {
        this.displayValue = displayValue;
        this.webServiceValue = webServiceValue;
        this.optionalValues = optionalValues;
    }

    /**
     * Matches case-insensitively in declaration order and returns null when nothing matches,
     * including null input. Example: "MacOS" matches MacOS, and "watchos" maps to IOS.
     */
    public static AppPlatform forStringValue(String value) {
        for (AppPlatform plat : AppPlatform.values()) {
            for (String option : plat.optionalValues) {
                if (option.equalsIgnoreCase(value)) {
                    return plat;
                }
            }
        }
        return null;
    }
}
