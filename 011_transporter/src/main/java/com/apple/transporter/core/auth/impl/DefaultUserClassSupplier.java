package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.UserClassSupplier;
import com.apple.transporter.credential.api.UserClass;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * This is the default implementation and is intended to be used to process the UserClass.
 */
@Component(scope = ServiceScope.SINGLETON)
public class DefaultUserClassSupplier implements UserClassSupplier {
  private UserClass userClass;

  public void set(UserClass userClass) {
    this.userClass = userClass;
  }

  @Override
  public UserClass get() {
    // A value set explicitly always wins over the option-based guess.
    if (null != userClass) {
      return userClass;
    }

    // Either an API key or a JWT alone is enough to select ApiKey.
    if (OptionName.APIKey.getPropertyValue().isPresent() ||
        OptionName.JSONWebToken.getPropertyValue().isPresent()) {
      return UserClass.ApiKey;
    }

    // Without an API key or JWT, default to AppleID.
    return UserClass.AppleID;
  }
}
