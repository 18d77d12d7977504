package com.apple.transporter.core.auth;

import com.apple.transporter.core.util.SysProps;

import org.apache.commons.lang3.tuple.Pair;

public interface SessionAuthenticationInformation {

  /**
   * The session ID and secret key used for subsequent web service calls.
   * The session ID is a public identifier for the session and not sensitive.
   * The secret key is used to create a hash for each subsequent web service call which is
   * used for verification and should be kept secure.
   *
   * @return a Pair of session id and shared secret.
   * @throws IllegalStateException if there is no associated session.
   */
  Pair<String, String> getSessionInfo() throws IllegalStateException;

  /**
   * Reports if there is a current session or not.
   *
   * @return the current state of the session.
   */
  boolean isAuthenticated();

  /**
   * Returns the method used to create the message digest by the MAC construct.
   *
   * @return the name of the message digest algorithm. Defaults to MD5.
   */
  default String messageDigestMethod() {
    // Any digest name given by the system property is returned as is, without checking it.
    return System.getProperty("messageDigestMethod", "MD5");
  }

  static boolean shouldUseSessionAuthentication() {
    if (SysProps.getString("shouldUseSessionAuthentication").isPresent()) {
      // Boolean.getBoolean is true only when the property text equals "true", ignoring case; any
      // other present value turns session authentication off.
      return Boolean.getBoolean("shouldUseSessionAuthentication");
    } else {
      // Session authentication is on unless the property is set.
      return true;
    }
  }
}
