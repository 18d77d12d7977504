/*
 * Builds a per-request authentication step for java.net.http request builders. The user class is
 * read once, when javaHttpRequestInterceptor is called. The API key class gets a JWT authorization
 * header; every other class gets a cookie built from the DAW token provider's header map.
 */
package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.auth.HttpHeaderAuthenticatorFactory;
import com.apple.transporter.core.auth.UserClassSupplier;
import com.apple.transporter.core.auth.jwt.JWTSupplier;
import com.apple.transporter.core.auth.jwt.JWTSupplierFactory;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.UserClass;

import java.net.http.HttpRequest;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, name = "default.http.header.authentication.factory")
public class DefaultHttpHeaderAuthenticationFactory implements HttpHeaderAuthenticatorFactory {

  @Reference
  private UserClassSupplier userClassSupplier;

  @Reference
  private JWTSupplierFactory jwtSupplierFactory;

  @Reference(target = "(provider.name=DAWTokenCredentialProvider)")
  private CredentialProvider dawTokenCredentialProvider;

  @Nonnull
  @Override
  public Consumer<HttpRequest.Builder> javaHttpRequestInterceptor() {
    // Read at creation time, so a later change of user class does not affect an interceptor
    // already returned.
    final UserClass userClass = userClassSupplier.get();

    if (userClass == UserClass.ApiKey) {
      return javaJwtHttpRequestInterceptor();
    }

    return javaDawTokenHttpRequestInterceptor(userClass);
  }

  /**
   * Creates an interceptor that adds a JWT authorization header to a Java HttpRequest.
   * @return a consumer that will take an HttpRequest.Builder instance.
   */
  private Consumer<HttpRequest.Builder> javaJwtHttpRequestInterceptor() {

    final JWTSupplier jwtSupplier;
    try {
      // Created eagerly, so a factory failure surfaces as a RuntimeException when the interceptor
      // is built, not on each request.
      jwtSupplier = jwtSupplierFactory.make("appstoreconnect-v1");
    } catch (JWTSupplierFactory.Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    return (builder) -> {

      // Passed unchanged to the JWT supplier on every request.
      final float validityDuration = 20.0f;

      try {
        jwtSupplier.addAuthorizationHeader(builder, validityDuration);
      } catch (Exception ex) {
        // Consumer cannot throw checked exceptions, so failures are wrapped in an unchecked
        // RuntimeException.
        throw new RuntimeException(ex);
      }
    };
  }

  private Consumer<HttpRequest.Builder> javaDawTokenHttpRequestInterceptor(UserClass userClass) {
    return builder -> {
      try {
        // The token and user info are empty. The targeted provider ignores them and caches after
        // its first success, so only the first request reaches the web service.
        final Map<String, String> headerMap =
            dawTokenCredentialProvider.getHeaderCredentials("", userClass, Optional.empty(), Optional.empty())
                .orElseThrow(() -> new IllegalStateException("Could not obtain a DAW Token for authentication purposes."));

        // Example: a map with COOKIE_NAME "session" and TOKEN "abc" yields the header value
        // session=abc.
        final String cookie = headerMap.get("COOKIE_NAME") + "=" + headerMap.get("TOKEN");
        builder.header("cookie", cookie);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    };
  }

}
