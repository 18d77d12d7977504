/*
 * Defines the command-line option that carries an API key id; its help text lists the directories
 * searched for the private key file. The static accessors read the value back from system
 * properties under the option name. validate runs only when a value was given. It first applies
 * the shared cross-option rules from APIKeyOptionValidation, then resolves the key file through
 * JWTSigningKey.getApiKeyPath and requires that file to be readable.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.jwt.JWTSigningKey;
import com.apple.transporter.core.util.SysProps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class APIKeyOption extends BaseOption implements Validatable, APIKeyOptionValidation {

    private static final long serialVersionUID = -5156883680544145076L;

    public static final String NAME = OptionName.APIKey.getPropertyKey();

    public APIKeyOption() throws IllegalArgumentException {
        super(
                NAME,
                true,
                "The -" + NAME + " option specifies your App Store Connect API Key ID. You must also " +
                        "include the -apiIssuer option. This " +
                        "option will search the following directories in sequence for a private key file " +
                        "with the name of AuthKey_<apiKey>.p8 (team key) or ApiKey_<apiKey>.p8 (individual " +
                        "key): <current directory>" + File.separatorChar + "private_keys" +
                        ", or <user home>" + File.separatorChar + "private_keys" +
                        ", or <user home>" + File.separatorChar + ".private_keys" +
                        ", or <user home>" + File.separatorChar + ".appstoreconnect" +
                        File.separatorChar + "private_keys."
        );
    }

    public static boolean apiKeyWasGiven() {
        return optValue().isPresent();
    }

    public static String getApiKey() {
        return System.getProperty(NAME);
    }

    public static Optional<String> optValue() {
        return SysProps.getString(NAME);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        String apiKeyValue = commandLine.getOptionValue(NAME);

        // Without a value there is nothing to check. APIIssuerOption.validate applies the same
        // shared rules when only the issuer is given.
        if (null == apiKeyValue) {
            return;
        }

        // Runs before the file check, so a missing -apiIssuer or a conflicting -u is reported
        // ahead of any key-file problem.
        validateApiKeyOptions(commandLine, NAME);

        try {
            // Any IOException from resolving the path becomes an OptionValidationException
            // carrying the same message.
            Path apiKeyPath = JWTSigningKey.getApiKeyPath(apiKeyValue);
            if (!Files.isReadable(apiKeyPath)) {
                throw new OptionValidationException(
                        "The -" + NAME + " option specifies an unreadable file: " + apiKeyPath.toAbsolutePath()
                );
            }
        } catch (IOException fnfx) {
            throw new OptionValidationException(fnfx.getMessage());
        }
    }
}
