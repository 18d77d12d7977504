/*
 * Validates the -u username option alongside the other authentication options: a given username
 * passes outright. Without one, an error is raised only when authentication is required and no
 * alternative credential was given. Static helpers read the value back through SysProps or system
 * properties.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class UsernameOption extends AuthenticationOption implements Validatable {
    private static final long serialVersionUID = 3629454253484023092L;
    static final String NAME = "u";

    public UsernameOption() throws IllegalArgumentException {
        super(NAME, true, "The -u option specifies your username.");
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Presence is judged through SysProps rather than through the command line passed in.
        if (usernameWasGiven()) {
            return;
        }

        if (authenticationIsRequired() && !usernameAlternativeOptionProvided()) {
            throw new OptionValidationException("The " + getOpt() + " option must have a non-empty value.");
        }
    }

    /**
     * Any one of these alternative credentials stands in for a username; each is checked through
     * its own class's static was-given helper.
     */
    private boolean usernameAlternativeOptionProvided() {
        return
            DSTokenOption.dsTokenWasGiven() ||
            Hsa2HeadersOption.hsa2headersWereGiven() ||
            JSONWebTokenOption.jwtWasGiven() ||
            APIIssuerOption.apiIssuerWasGiven()
            || APIKeyOption.apiKeyWasGiven() ||
            AuthSessionIdOption.sessionIdWasGiven() ||
            AuthSharedSecretOption.sharedSecretWasGiven();
    }

    @Override
    public boolean shouldValidateMissingOption(final CommandLine commandLine) {
        // True only when authentication is required and neither -u nor any alternative credential
        // option appears on the command line; unlike validate, this reads the command line
        // directly.
        return authenticationIsRequired() &&
            !commandLine.hasOption(this.getOpt()) &&
            !commandLine.hasOption(DSTokenOption.NAME) &&
            !commandLine.hasOption(Hsa2HeadersOption.NAME) &&
            !commandLine.hasOption(JSONWebTokenOption.NAME) &&
            !commandLine.hasOption(APIIssuerOption.NAME) &&
            !commandLine.hasOption(APIKeyOption.NAME) &&
            !commandLine.hasOption(AuthSessionIdOption.NAME) &&
            !commandLine.hasOption(AuthSharedSecretOption.NAME);
    }

    public static Optional<String> optValue() { return SysProps.getString(UsernameOption.NAME); }
    /**
     * Returns the raw property, which is null when unset, whereas optValue wraps the lookup in an
     * Optional.
     */
    public static String username() { return System.getProperty(UsernameOption.NAME); }
    public static boolean usernameWasGiven() { return optValue().isPresent(); }
}
