/*
 * Holds one credential as an immutable pair of a credential type and its string value, as returned
 * by the command-line credential providers.
 */
package com.apple.transporter.core.auth.impl;

import com.apple.transporter.credential.api.Credential;
import com.apple.transporter.credential.api.CredentialType;

public class DefaultCredential implements Credential {

  private final CredentialType type;
  private final String value;

  public DefaultCredential(CredentialType type, String value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public CredentialType type() {
    return type;
  }

  @Override
  public String value() {
    return value;
  }
}
