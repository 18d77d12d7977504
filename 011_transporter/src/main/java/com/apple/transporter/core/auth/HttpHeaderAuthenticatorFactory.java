/*
 * Supplies a non-null consumer that adds authentication to java.net.http request builders.
 */
package com.apple.transporter.core.auth;

import java.net.http.HttpRequest;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public interface HttpHeaderAuthenticatorFactory {
   
   @Nonnull
   Consumer<HttpRequest.Builder> javaHttpRequestInterceptor();
}
