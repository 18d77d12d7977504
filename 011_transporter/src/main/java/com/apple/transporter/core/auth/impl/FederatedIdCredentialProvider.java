/*
 * Supplies a username and a password-equivalent token as argument-phase credentials for the
 * federated user class by running an external command-line tool at a fixed path. isEnabled
 * requires that no session id and secret pair is configured, that the executable exists, and that
 * its currentVersion subcommand exits with 0 within one second. getCredentials runs currentUser
 * and then serviceTicket, each limited to one second. Non-zero exits, blank usernames and other
 * failures become CredentialProviderException.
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

import javax.annotation.Nonnull;

public class FederatedIdCredentialProvider implements CredentialProvider {

  /**
   * Set once in the constructor and only read afterwards.
   */
  private Path executablePath;

  public FederatedIdCredentialProvider() {
    this.executablePath = new File("/usr/local/bin/appleconnect").toPath();
  }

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

    // With NOFOLLOW_LINKS, a symbolic link counts as present even when its target is missing.
    if (!Files.exists(this.executablePath, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }

    // Any exception while starting or waiting on the probe reports the provider as disabled rather
    // than failing.
    try {
      final List<String> currentVersionCommand =
          Arrays.asList(this.executablePath.toString(), "currentVersion", "-s");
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
    return userClass == UserClass.FederatedId;
  }

  /**
   * This provider applies to any user token that unambiguously represents a federation ID.
   * @param userToken the token with which to identify the user.
   * @return true if the token is federated; false otherwise.
   */
  @Override
  public boolean appliesToUserToken(@Nonnull String userToken) {
    // The token is lower-cased with the default locale before the suffix test, so mixed-case
    // addresses match.
    return userToken.toLowerCase().endsWith("@corp.example");
  }

  @Override
  public Optional<List<Credential>> getCredentials(
      @Nonnull String userToken,
      @Nonnull UserClass userClass,
      Optional<Map<String, Object>> userInfo)
      throws CredentialProviderException {
    // Filled in a fixed order: username, then token.
    ArrayList<Credential> credentials = new ArrayList<>();

    // First, obtain the username.
    try {
      final List<String> currentUserCommand = Arrays.asList(this.executablePath.toString(), "currentUser");
      TimeLimitedProcess tlp = new TimeLimitedProcess(1L, TimeUnit.SECONDS, currentUserCommand);
      Integer exitStatus = tlp.submit().get();
      // A non-zero exit is reported with the tool's standard error appended.
      if (exitStatus != 0) {
        String errorMessage = tlp.getStandardErr();
        throw new CredentialProviderException(
            "Unknown exception occurred when running currentUser subcommand for appleconnect.\n" + errorMessage);
      }

      String username = tlp.getStandardOut().trim();
      // Blank output after trimming is treated as no signed-in user.
      if (username.isEmpty()) {
        throw new CredentialProviderException("appleconnect user is not signed in");
      }

      // Username is not checked against a regex to be either an AppleID email or an ADSID.
      credentials.add(new DefaultCredential(CredentialType.Username, username));
    }
    catch (CredentialProviderException e) {
      // Rethrown as-is so the messages above are not rewrapped by the generic handler below.
      throw e;
    }
    catch (Exception e) {
      throw new CredentialProviderException(
          "Unknown exception running currentUser subcommand for appleconnect", e);
    }

    // Second, obtain the password.
    try {
      // Read through SysProps with a default, then passed as a single --appId=<value> argument.
      final Optional<String> appId =
          SysProps.getString("appleconnect.appId", "YOUR_APP_ID");
      final List<String> dawTokenCommand =
          Arrays.asList(this.executablePath.toString(), "serviceTicket", "--dawToken", "--appId=" + appId.get());
      TimeLimitedProcess tlp = new TimeLimitedProcess(1L, TimeUnit.SECONDS, dawTokenCommand);
      Integer exitStatus = tlp.submit().get();
      if (exitStatus != 0) {
        String errorMessage = tlp.getStandardErr();
        throw new CredentialProviderException(
            "Unknown exception occurred when running serviceTicket subcommand for appleconnect.\n" + errorMessage);
      }

      // Trimmed, then stored as a PasswordEquivalentToken credential with no further validation.
      String dawToken = tlp.getStandardOut().trim();

      // DawToken is not checked against a regex.
      credentials.add(new DefaultCredential(CredentialType.PasswordEquivalentToken, dawToken));
    }
    catch (ExecutionException e) {
      // A TimeoutException cause is reported as the user not being signed in.
      if (e.getCause() instanceof TimeoutException) {
        throw new CredentialProviderException("appleconnect user is not signed in");
      }
      else if (e.getCause() != null) {
        throw new CredentialProviderException(
            "Unknown exception occurred when running serviceTicket subcommand for appleconnect", e);
      }
    }
    catch (Exception e) {
      // Failures other than ExecutionException, such as an interrupted wait, are wrapped with
      // their cause kept.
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
