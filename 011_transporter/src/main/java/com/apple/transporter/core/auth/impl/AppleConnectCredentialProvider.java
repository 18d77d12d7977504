/*
 * Supplies a username and a token as argument-phase credentials by running an external
 * command-line tool at a fixed path. isEnabled checks three things: that no session id and secret
 * pair is configured, that the executable exists, and that its version subcommand exits with 0
 * within one second. getCredentials then runs currentUser for the username and serviceTicket for
 * the token, adding them in that order. Non-zero exits, blank usernames and other failures become
 * CredentialProviderException.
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

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;

/**
 * This implementation depends on the appleconnect command being installed on the local machine.
 */
@Component
public class AppleConnectCredentialProvider implements CredentialProvider {

  private final Path executablePath = Path.of("/usr/local/bin/appleconnect");

  @Override
  @Nonnull
  public Set<Phase> phases() {
    return Collections.singleton(Phase.Arguments);
  }

  @Override
  public boolean isEnabled() {

    // If a session is already set up, then this provider shouldn't be used.
    if (OptionName.AuthSessionId.getPropertyValue().isPresent() &&
        OptionName.AuthSharedSecret.getPropertyValue().isPresent()) {
      return false;
    }

    // With NOFOLLOW_LINKS, a symbolic link at this path counts as present even if its target is
    // missing, so the version probe below decides.
    if (!Files.exists(executablePath, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }

    // Any exception while starting or waiting on the probe, such as a timeout, reports the
    // provider as disabled instead of propagating.
    try {
      final List<String> currentVersionCommand = Arrays.asList(executablePath.toString(), "version", "-s");
      TimeLimitedProcess tlp = new TimeLimitedProcess(1L, TimeUnit.SECONDS, currentVersionCommand);
      Integer exitStatus = tlp.submit().get();
      return exitStatus == 0;
    }
    catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean appliesToUserClass(@Nonnull UserClass userClass) {
    return userClass == UserClass.AppleID;
  }

  @Override
  public boolean appliesToUserToken(@Nonnull String userToken) {
    // Case-insensitive exact match against one fixed keyword. Any other token, including one that
    // merely contains it, does not apply.
    return "appleconnect".equalsIgnoreCase(userToken);
  }

  @Override
  public Optional<List<Credential>> getCredentials(
      @Nonnull String userToken,
      @Nonnull UserClass userClass,
      Optional<Map<String, Object>> userInfo)
      throws CredentialProviderException {
    // Credentials are appended in a fixed order: username first, then token.
    ArrayList<Credential> credentials = new ArrayList<>();

    // First, obtain the username.
    try {
      final List<String> currentUserCommand = Arrays.asList(executablePath.toString(), "currentUser");
      TimeLimitedProcess tlp = new TimeLimitedProcess(1L, TimeUnit.SECONDS, currentUserCommand);
      Integer exitStatus = tlp.submit().get();
      // A non-zero exit status is reported with the tool's standard error appended to the message.
      if (exitStatus != 0) {
        String errorMessage = tlp.getStandardErr();
        throw new CredentialProviderException(
            "Unknown exception occurred when running currentUser subcommand for appleconnect.\n" + errorMessage);
      }

      String username = tlp.getStandardOut().trim();
      // Output that is blank after trimming means no user is signed in.
      if (username.isEmpty()) {
        throw new CredentialProviderException("appleconnect user is not signed in");
      }

      // Username is not checked against a regex to be either an AppleID email or an ADSID.
      credentials.add(new DefaultCredential(CredentialType.Username, username));
    }
    catch (CredentialProviderException e) {
      // Rethrown unchanged so the specific messages above are not rewrapped by the generic handler
      // below.
      throw e;
    }
    catch (Exception e) {
      throw new CredentialProviderException(
          "Unknown exception running currentUser subcommand for appleconnect", e);
    }

    // Second, obtain the password.
    try {
      // Read through SysProps with a default, then passed as a single --appId=<value> argument.
      final Optional<String> appId = SysProps.getString("appleconnect.appId",
          "YOUR_APP_ID");
      final List<String> dawTokenCommand = Arrays.asList(executablePath.toString(), "serviceTicket",
                                  "--dawToken", "--appId=" + appId.get());
      TimeLimitedProcess tlp = new TimeLimitedProcess(1L, TimeUnit.SECONDS, dawTokenCommand);
      Integer exitStatus = tlp.submit().get();
      if (exitStatus != 0) {
        String errorMessage = tlp.getStandardErr();
        throw new CredentialProviderException(
            "Unknown exception occurred when running serviceTicket subcommand for appleconnect.\n" + errorMessage);
      }

      // The trimmed standard output is stored as the DSToken credential without validation. An
      // empty token is not rejected here.
      String dawToken = tlp.getStandardOut().trim();

      // DawToken is not checked against a regex.
      credentials.add(new DefaultCredential(CredentialType.DSToken, dawToken));
    }
    catch (ExecutionException e) {
      // A TimeoutException cause is reported as the user not being signed in rather than as a
      // generic failure.
      if (e.getCause() instanceof TimeoutException) {
        throw new CredentialProviderException("appleconnect user is not signed in");
      }
      else if (e.getCause() != null) {
        throw new CredentialProviderException(
            "Unknown exception occurred when running serviceTicket subcommand for appleconnect", e);
      }
    }
    catch (Exception e) {
      throw new CredentialProviderException(
          "Unknown exception occurred when running serviceTicket subcommand for appleconnect", e);
    }

    if (credentials.isEmpty()) {
      return Optional.empty();
    }
    else {
      return Optional.of(credentials);
    }
  }
}
