/*
 * Gathers sign-in credentials by running a command-line tool at a fixed path and reading what it
 * prints. isEnabled decides availability with a version query, and getCredentials then runs two
 * more subcommands in order: one prints the signed-in user name and one prints a token. Each
 * command runs through TimeLimitedProcess with a one-second limit. A failure at any step becomes a
 * CredentialProviderException, so callers get either both credentials or an exception.
 */
package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.TimeLimitedProcess;
import com.apple.transporter.credential.api.Credential;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.CredentialType;
import com.apple.transporter.credential.api.UserClass;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.service.component.annotations.Component;

@Component
public class AppleConnectCredentialProvder implements CredentialProvider {
    /**
     * Every command below starts with this path, and isEnabled requires that something exists here
     * before it launches any process.
     */
    private Path executablePath = new File("/usr/local/bin/appleconnect").toPath();

    @Override
    public Set<Phase> phases() {
        // The provider takes part in the Arguments phase alone.
        return Collections.singleton(Phase.Arguments);
    }

    @Override
    public boolean isEnabled() {
        // If both an auth session id and an auth shared secret are defined, short circuit and assume this provider is not enabled.
        if (OptionName.AuthSessionId.getPropertyValue().isPresent() && OptionName.AuthSharedSecret.getPropertyValue().isPresent()) {
            return false;
        }
        // With NOFOLLOW_LINKS a symlink counts as present even if its target is missing; the
        // version query below then fails and yields false.
        if (!Files.exists(executablePath, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        
        try {
            // query the tool version.  If an exception is thrown or the process exits with non-zero return code, the provider is not enabled.
            List<String> currentVersionCommand = Arrays.asList(executablePath.toString(), "currentVersion", "-s");
            TimeLimitedProcess tlp = new TimeLimitedProcess(1, TimeUnit.SECONDS, currentVersionCommand);
            // get() waits for the exit status; any failure, including an exception from the
            // time-limited run, reaches the catch and disables the provider.
            Integer exitStatus = tlp.submit().get();
            return exitStatus.intValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean appliesToUserClass(UserClass userClass) {
        // Only AppleID users are served; any other UserClass returns false.
        return userClass == UserClass.AppleID;
    }

    @Override
    public boolean appliesToUserToken(String userToken) {
        // Matching ignores case, so "AppleConnect" or "APPLECONNECT" both select this provider.
        return "appleconnect".equalsIgnoreCase(userToken);
    }


    @Override
    public Optional<List<Credential>> getCredentials(String userToken, UserClass userClass,
            Optional<Map<String, Object>> userInfo) throws CredentialProviderException {
    
        List<Credential> credentials = new ArrayList<>();

        try {
            List<String> currentUserCommand = Arrays.asList(executablePath.toString(), "currentUser");
            TimeLimitedProcess tlp = new TimeLimitedProcess(1, TimeUnit.SECONDS, currentUserCommand);
            Integer exitStatus = tlp.submit().get();
            // A non-zero exit puts the tool's standard error into the exception message.
            if (exitStatus.intValue() != 0) {
                String errorMessage = tlp.getStandardErr();
                throw new CredentialProviderException(
                        "Unknown exception occurred when running currentUser subcommand for appleconnect.\n" 
                                + errorMessage);
            }
            // Trimming drops the trailing newline from the output; output that is empty or only
            // whitespace is treated as not signed in.
            String username = tlp.getStandardOut().trim();
            if (username.isEmpty()) {
                throw new CredentialProviderException("appleconnect user is not signed in");
            }
            credentials.add(new DefaultCredential(CredentialType.Username, username));
        } catch (CredentialProviderException e) {
            // Rethrown as is, so the generic catch below does not wrap it a second time with a
            // less specific message.
            throw e;
        } catch (Exception e) {
            throw new CredentialProviderException("Unknown exception running currentUser subcommand for appleconnect", e);
        }
        
        try {
            // Get dawToken
            Optional<String> appId = SysProps.getString("appleconnect.appId", "APPLECONNECT_APP_ID");
            // If appId is empty, get() throws and the generic catch turns that into a
            // CredentialProviderException.
            List<String> dawTokenCommand = Arrays.asList(executablePath.toString(), "serviceTicket", "--dawToken", "--appId=" + appId.get());
            TimeLimitedProcess tlp = new TimeLimitedProcess(1, TimeUnit.SECONDS, dawTokenCommand);
            Integer exitStatus = tlp.submit().get();
            if (exitStatus.intValue() != 0) {
                String errorMessage = tlp.getStandardErr();
                throw new CredentialProviderException(
                        "Unknown exception occurred when running serviceTicket subcommand for appleconnect.\n" 
                                + errorMessage);
            }
            String dawToken = tlp.getStandardOut().trim();
            // Unlike the user name, the token is added even when the trimmed output is empty.
            credentials.add(new DefaultCredential(CredentialType.DSToken, dawToken));
        } catch (ExecutionException e) {
            // When the cause is a TimeoutException, the message says the user is not signed in
            // rather than reporting an unknown failure.
            if (e.getCause() instanceof TimeoutException) {
                throw new CredentialProviderException("appleconnect user is not signed in");
            } else if (e.getCause() != null) {
                throw new CredentialProviderException(
                        "Unknown exception occurred when running serviceTicket subcommand for appleconnect",
                        e);                 
            }
        } catch (Exception e) {
            throw new CredentialProviderException(
                    "Unknown exception occurred when running serviceTicket subcommand for appleconnect",
                     e);
        }

        if (credentials.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(credentials); 
        }        
    }

}
