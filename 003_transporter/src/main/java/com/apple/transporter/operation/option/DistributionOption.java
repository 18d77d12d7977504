/*
 * Reads the distribution type from the trimmed distribution system property and reports which type
 * was chosen. validate checks the same property, not the CommandLine, so it relies on the value
 * already being stored there.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

/**
 * Option selecting the distribution type of a software upload. The default is 'AppStore'.
 */
public class DistributionOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = 7220202930382921997L;

    public static final String NAME = "distribution";

    public static final String APP_STORE = "AppStore";

    public static final String DEVELOPER_ID = "DeveloperId";

    public DistributionOption() {
        super(
                DistributionOption.NAME,
                true,
                "The -distribution option specifies the type of distribution, the only valid value is 'AppStore'. 'DeveloperId' uploads are no longer supported (use notarytool instead). The default value is 'AppStore'. This option is only valid for software uploads."
        );
    }

    public static boolean distributionWasGiven() {
        return optValue().isPresent();
    }

    public static String distribution() {

        Optional<String> o = optValue();

        if (!o.isPresent()) { return null; }

        return o.get();
    }

    public static Optional<String> optValue() {
        return SysProps.getTrimmedString(DistributionOption.NAME);
    }

    /**
     * Matching ignores case, so appstore passes, and an absent value counts as the default
     * AppStore.
     */
    public static boolean isAppStore() {

        if (!distributionWasGiven()) { return true; }

        String dist = distribution();

        return APP_STORE.equalsIgnoreCase(dist);
    }

    /**
     * An absent value gives false, since equalsIgnoreCase returns false for null.
     */
    public static boolean isDeveloperId() {
        return DEVELOPER_ID.equalsIgnoreCase(distribution());
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        if (!distributionWasGiven()) { return; }

        if (isAppStore()) {
            return;
        } else if (isDeveloperId()) {
            // DeveloperId is rejected only when the notarization.disabled system property is the
            // text true; the error text then comes from notarization.disabled.message.
            if (Boolean.getBoolean("notarization.disabled")) {
                throw new OptionValidationException(System.getProperty("notarization.disabled.message"));
            }
            return;
        } else {
            // Any other value, such as Enterprise, reaches this error.
            throw new OptionValidationException("The -distribution option value must be either 'AppStore' or 'DeveloperId'.");
        }
    }
}
