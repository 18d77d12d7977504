/*
 * Supplies a header credential map holding a cookie name and a token, obtained once from a web
 * service call and reused afterwards. The first getHeaderCredentials call with no cache invokes
 * the token-generating method through the JSON-RPC 2 invoker. Later calls, and any call after
 * setCredentialCache, return the stored map whatever token or user class is passed in.
 */
package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.webservice.WebServiceException;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.core.ws.methods.GenerateAppleConnectToken;
import com.apple.transporter.credential.api.CredentialProvider;
import com.apple.transporter.credential.api.CredentialProviderException;
import com.apple.transporter.credential.api.UserClass;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, property = "provider.name=DAWTokenCredentialProvider")
public class DAWTokenCredentialProvider implements CredentialProvider {

  /**
   * Must be bound before the first uncached lookup, since that lookup calls it directly.
   */
  @Reference(target = "(invoker.name=JsonRpc2WebServiceInvoker)")
  WebServiceMethodInvoker invoker;

  /**
   * Cached DAW token results, reused for all subsequent calls.
   */
  private Map<String, String> cachedResults;

  @Override
  @Nonnull
  public Set<Phase> phases() {
    return Set.of(Phase.Headers);
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean appliesToUserClass(@Nonnull UserClass userClass) {
    // Should technically only apply to UserClass.AppleID, but Federated IDs are also Apple IDs.
    return UserClass.AppleID == userClass || UserClass.FederatedId == userClass;
  }

  @Override
  public boolean appliesToUserToken(@Nonnull String userToken) {
    return true;
  }

  // This will reuse the results from the cached credentials
  public void setCredentialCache(@Nonnull Map<String, String> credentialCache) {
    // Preloading the cache means getHeaderCredentials never calls the web service.
    this.cachedResults = ParamCheck.requireNonNull(credentialCache, "credentialCache");
  }

  @Override
  public Optional<Map<String, String>> getHeaderCredentials(@Nonnull String userToken,
      @Nonnull UserClass userClass,
      Optional<Map<String, Object>> userInfo,
      Optional<byte[]> payloadChecksum)
      throws CredentialProviderException {

    if (null != cachedResults) {
      return Optional.of(cachedResults);
    }

    final GenerateAppleConnectToken.SS webMethod = new GenerateAppleConnectToken.SS();
    try {
      GenerateAppleConnectToken.Results results = invoker.invoke(webMethod);
      // A failed result becomes a CredentialProviderException carrying the service's error
      // message. Nothing is cached, so the next call tries again.
      if (results.didFail()) {
        throw new CredentialProviderException(results.getErrorMessage());
      } else {
        // Callers build the cookie as COOKIE_NAME=TOKEN from these two keys. Map.of gives an
        // immutable map and rejects null values.
        cachedResults = Map.of("COOKIE_NAME", results.getTokenCookieName(), "TOKEN", results.getToken());
        return Optional.of(cachedResults);
      }
    } catch (WebServiceException wsx) {
      throw new CredentialProviderException("Could not obtain a DAW Token", wsx.getCause());
    }
  }
}
