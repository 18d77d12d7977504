/*
 * Signs authenticated JSON-RPC requests with session headers. process returns early when the auth
 * information reports not authenticated or when the context attribute ignoreSessionAuth is Boolean
 * true. For a JsonRpc2HttpEntity body it computes a checksum with the auth information's digest
 * method and stores it in the context. processRequest then reads the request id and checksum back
 * from the context and digests session id, checksum, request id and shared secret in that order.
 * It sets four headers whose names can be overridden by system properties.
 */
package com.apple.transporter.core.auth;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON,
                 property = { "interceptor.name=SessionAuthRequestInterceptor"
                            , "session.version=2"
                            }
)
public class SessionAuthV2RequestInterceptor implements
                                             HttpRequestInterceptor {

   @Reference(target = "(authInfo.name=AuthStateMachine)")
   private SessionAuthenticationInformation sessionAuthInfo;

   public SessionAuthV2RequestInterceptor(SessionAuthenticationInformation sessionAuthInfo) {
      this.sessionAuthInfo = sessionAuthInfo;
   }

   public SessionAuthV2RequestInterceptor() {
      // for OSGi injection
   }

   @Override
   public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
      // Unauthenticated requests pass through without headers, and getSessionInfo later would
      // throw.
      if ( ! sessionAuthInfo.isAuthenticated()) {
         return;
      }

      // check the context to determine if we should perform session authentication
      Object ignoreSessionAuth = context.getAttribute("ignoreSessionAuth");
      if (null != ignoreSessionAuth
          && ignoreSessionAuth instanceof Boolean
          && (Boolean)ignoreSessionAuth) {
         return;
      }

      // The same context is adapted again in processRequest, which reads the checksum stored here.
      JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);

      // get the checksum from the entity body of the request
      if (request instanceof HttpEntityEnclosingRequest) {
         HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest)request;
         HttpEntity entity = req.getEntity();
         // For other entity types no checksum is stored here, so processRequest throws unless the
         // context already holds one.
         if (entity instanceof JsonRpc2HttpEntity) {
            JsonRpc2HttpEntity jrpc2entity = (JsonRpc2HttpEntity)entity;
            try {
               byte[] checksum = jrpc2entity.checksum(sessionAuthInfo.messageDigestMethod());
               clientContext.setSessionAuthChecksum(checksum);
            }
            catch (NoSuchAlgorithmException nsax) {
               throw new HttpException(nsax.getMessage(), nsax);
            }
         }
      }

      processRequest(request, clientContext);
   }

   private void processRequest(HttpRequest request, HttpContext context) throws HttpException, IOException {
      JsonRpc2HttpContext jsonRpc2Context = JsonRpc2HttpContext.adapt(context);
      String identifier = jsonRpc2Context.getRPC2Id();
      // The request id must already be in the context; it is both hashed and sent as a header.
      if (null == identifier) {
         throw new HttpException("could not find the request identifier in the http request client context.");
      }

      byte[] checksum = jsonRpc2Context.getSessionAuthChecksum();
      if (null == checksum) {
         throw new HttpException("could not find the request checksum in the http request client context.");
      }

      Pair<String, String> sessionInfo = sessionAuthInfo.getSessionInfo();

      try {
         // The update order decides the digest: with session id s, checksum c, request id r and
         // secret k, the hash covers s, c, r, k concatenated, then is hex-encoded. Reordering
         // changes every signature.
         MessageDigest messageDigest = MessageDigest.getInstance(sessionAuthInfo.messageDigestMethod());
         messageDigest.update(sessionInfo.getLeft().getBytes(StandardCharsets.UTF_8));
         messageDigest.update(checksum);
         messageDigest.update(identifier.getBytes(StandardCharsets.UTF_8));
         messageDigest.update(sessionInfo.getRight().getBytes(StandardCharsets.UTF_8));
   
         // setHeader replaces existing values, so processing the same request again does not
         // duplicate headers.
         request.setHeader(requestIdHeader(), identifier);
         request.setHeader(sessionVersionHeader(), sessionVersionNumber());
         request.setHeader(sessionIdHeader(), sessionInfo.getLeft());
         byte[] mdhash = messageDigest.digest();
         String digestString = StringUtil.byteArrayToHexString(mdhash);
         // The shared secret is never sent; only its contribution to this digest is.
         request.setHeader(sessionDigestHeader(), digestString);
         }
      catch (NoSuchAlgorithmException nsax) {
         throw new HttpException(nsax.getMessage(), nsax);
      }
   }

   // Each header name is read from a system property on every call, falling back to the default
   // shown.
   public String requestIdHeader() {
      return System.getProperty("requestIdHeader", "x-request-id");
   }

   public String sessionDigestHeader() {
      return System.getProperty("sessionDigestHeader", "x-session-digest");
   }

   public String sessionIdHeader() {
      return System.getProperty("sessionIdHeader", "x-session-id");
   }

   public String sessionVersionHeader() {
      return System.getProperty("sessionVersionHeader", "x-session-version");
   }

   public String sessionVersionNumber() {
      // Matches the component's session.version=2 property.
      return "2";
   }
}
