package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.UserClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A single-use provider. The JWT header is handed out once, and after that a session is expected
 * to take over.
 */
public class APIKeyCredentialProvider implements CredentialProvider {

  /**
   * This instance can only ever be consumed once, so this will track whether or not
   * it has been used so that subsequent calls will throw a CredentialProviderException instead.
   */
  private boolean wasConsumed = false;

  @Override
  public Set<Phase> phases() {
    return Collections.singleton(Phase.Headers);
  }

  @Override
  public boolean isEnabled() {
    // Once consumed, the provider reports itself disabled, so the framework moves on to other
    // providers.
    if (wasConsumed) {
      return false;
    }
    // If a session is already set up, then this provider shouldn't be used.
    if (OptionName.AuthSessionId.getPropertyValue().isPresent() &&
        OptionName.AuthSharedSecret.getPropertyValue().isPresent()) {
      return false;
    }

    // Both the issuer and the key must be present.
    return OptionName.APIIssuer.getPropertyValue().isPresent() &&
        OptionName.APIKey.getPropertyValue().isPresent();
  }

  @Override
  public boolean appliesToUserClass(@Nonnull UserClass userClass) {
    return userClass == UserClass.ApiKey;
  }

  @Override
  public boolean appliesToUserToken(@Nonnull String userToken) {
    return true;
  }

  @Override
  public Optional<Map<String, String>> getHeaderCredentials(@Nonnull String userToken,
      @Nonnull UserClass userClass,
      Optional<Map<String, Object>> userInfo,
      Optional<byte[]> payloadChecksum)
      throws CredentialProviderException {
    // A second call is an error rather than a resend of the same token.
    if (wasConsumed) {
      throw new CredentialProviderException(
          "APIKey previously used, should be using session authentication now.");
    }

    Map<String, String> credMap = new HashMap<>();
    // This is in a special format as an enumerated value.
    credMap.put("Authorization", OptionName.JSONWebToken.getPropertyValue().get());

    // Set only after the map is built, so a failure before this point leaves the provider usable.
    wasConsumed = true;
    return Optional.of(credMap);
  }
}
