/*
 * Tracks the authentication session for web-service calls with a stateless4j state machine, and
 * serves as an HTTP request interceptor, a source of session information and a processor of
 * service results. authenticate() fires Authenticate to enter WaitingForResults.
 * updateStateWithResults then reads the status code and result map and fires Success,
 * AuthenticationFailureOccurred or ServerFailureOccurred. The Authenticated state holds the
 * session id and shared secret returned by getSessionInfo. updateHeaders records each Bearer token
 * it sends in pendingJWT, and updateStateWithResults moves that token into consumedJWT, so the
 * same token string is not sent twice. One shared instance is set on OSGi activation or created
 * lazily by sharedInstance().
 */
package com.apple.transporter.core.auth;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.auth.jwt.JWTGenerator;
import com.apple.transporter.core.auth.jwt.JWTSigningKey;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.WebServiceResultProcessor;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON,
           property = {
              "interceptor.name=AuthStateMachineJWT",
              "authInfo.name=AuthStateMachine",
              "processor.name=AuthStateMachine"
           }
)
public class AuthStateMachine implements
                              HttpRequestInterceptor
                            , SessionAuthenticationInformation
                            , WebServiceResultProcessor {

   // Wraps any failure from loading the signing key or building the JWT; process converts it to an
   // HttpException.
   public static class HeaderGenerationException extends Exception {
      private static final long serialVersionUID = -8048552868458070054L;

      public HeaderGenerationException(Throwable cause) {
         super(cause);
      }
   }

   // AuthFailure is configured only as the superstate of RecoverableAuthFailure and
   // UnrecoverableAuthFailure, so isInState(AuthFailure) matches either one.
   enum State {
      UnAuthenticated
    , WaitingForResults
    , Authenticated
    , AuthFailure
    , RecoverableAuthFailure
    , UnrecoverableAuthFailure
    , UnrecoverableServerFailure
   }

   private enum Trigger {
      Authenticate
    , Success
    , AuthenticationFailureOccurred
    , ServerFailureOccurred
    , ResetSessionInfo
    , Retry
    , InvalidateSession
   }

   // Guards SHARED_INSTANCE and the one-time pickup of session info in isAuthenticated.
   private final static Object LOCK = new Object();
   private static AuthStateMachine SHARED_INSTANCE;
   
   private final StateMachine<State, Trigger> stateMachine;
   private final int maxFailures;
   // Tokens already sent with a request whose result has been processed; the set is never cleared
   // for the life of the instance.
   private final Set<String> consumedJWT = new HashSet<>();
   // Counts entries into WaitingForResults; canRetry compares it with maxFailures.
   private int attempts = 0;
   private int failureCount = 0;
   private String sessionId;
   private String sharedSecret;
   // Set only from EnableJWTForAllCalls in a non-empty 200 response.
   private boolean useJwtForAllCalls = false; // jwt is disabled by default
   private String pendingJWT = null;
   private String authErrorMessage = null;

   // True only when construction got no session info; the constructor taking an initial state
   // leaves it false, so such instances never adopt session info from options.
   private final AtomicBoolean allowSessionReset = new AtomicBoolean();
   
   /***
    * Creates an unauthenticated state machine.
    * @param maxFailures
    */
   AuthStateMachine(int maxFailures) {
      // With no session info this always starts in UnAuthenticated.
      this(maxFailures, Optional.empty(), Optional.empty());
   }

   /***
    * Starts authenticated when both session id and shared secret are supplied.
    * @param maxFailures
    * @param sessionId
    * @param sharedSecret
    */
   AuthStateMachine(int maxFailures, Optional<String> sessionId, Optional<String> sharedSecret) {
      // The assert is checked only when assertions are enabled; maxFailures caps attempts through
      // canRetry.
      assert maxFailures > 0;
      this.maxFailures = maxFailures;

      // Both values are needed; if either is missing, the machine starts UnAuthenticated and may
      // pick up both options later in isAuthenticated.
      if (sessionId.isPresent() && sharedSecret.isPresent()) {
         allowSessionReset.set(false);
         this.sessionId = sessionId.get();
         this.sharedSecret = sharedSecret.get();
         stateMachine = new StateMachine<State, Trigger>(State.Authenticated, getStateMachineConfiguration());
         }
      else {
         allowSessionReset.set(true);
         stateMachine = new StateMachine<State, Trigger>(State.UnAuthenticated, getStateMachineConfiguration());
      }
   }

   public AuthStateMachine() {
      // maxFailures of 1 allows one attempt: the first Authenticate sets attempts to 1, canRetry
      // is then false, and any auth failure goes straight to UnrecoverableAuthFailure.
      this(1, OptionName.AuthSessionId.getPropertyValue(), OptionName.AuthSharedSecret.getPropertyValue());
   }

   /***
    * Starts in the given state.
    * @param maxFailures
    * @param initialState
    */
   AuthStateMachine(int maxFailures, State initialState) {
      assert maxFailures > 0;
      this.maxFailures = maxFailures;
      // sessionId and sharedSecret stay null here even if initialState is Authenticated.
      stateMachine = new StateMachine<State, Trigger>(initialState, getStateMachineConfiguration());
   }

   @Activate
   private void activate() {
      synchronized (LOCK) {
         // The OSGi-created component replaces any lazily created instance, so later
         // sharedInstance() calls return the component.
         SHARED_INSTANCE = this;
      }
   }

   private StateMachineConfig<State, Trigger> getStateMachineConfiguration() {
      StateMachineConfig<AuthStateMachine.State, AuthStateMachine.Trigger> config
          = new StateMachineConfig<AuthStateMachine.State, AuthStateMachine.Trigger>();
      
      // ResetSessionInfo jumps straight to Authenticated without counting an attempt;
      // isAuthenticated fires it when options supply session info. Reentry on InvalidateSession
      // makes invalidateSession legal in this state.
      config.configure(State.UnAuthenticated)
               .permitReentry(Trigger.InvalidateSession)
               .permit(Trigger.Authenticate, State.WaitingForResults)
               .permit(Trigger.ResetSessionInfo, State.Authenticated);
      
      // onEntry runs before the guards are evaluated, so attempts already counts the current try.
      // The two AuthenticationFailureOccurred guards are opposites, so exactly one applies. With
      // maxFailures 3, failures on attempts 1 and 2 are recoverable and a failure on attempt 3 is
      // unrecoverable.
      config.configure(State.WaitingForResults)
               .onEntry(this::incrementAttempts)
               .permit(Trigger.Success, State.Authenticated)
               .permit(Trigger.ServerFailureOccurred, State.UnrecoverableServerFailure)
               .permitIf(Trigger.AuthenticationFailureOccurred,
                         State.RecoverableAuthFailure,
                         this::canRetry)
               .permitIf(Trigger.AuthenticationFailureOccurred,
                         State.UnrecoverableAuthFailure,
                         this::cannotRetry)
               .permit(Trigger.InvalidateSession, State.UnAuthenticated);

      // Any exit from Authenticated clears the counters and the credentials, so a later
      // authentication starts from zero.
      config.configure(State.Authenticated)
               .onExit(() -> {
                  attempts = 0;
                  failureCount = 0;
                  sessionId = null;
                  sharedSecret = null;
                  })
               .permit(Trigger.InvalidateSession, State.UnAuthenticated);

      // Retry returns to UnAuthenticated only while attempts is below maxFailures; authenticate
      // then fires Authenticate from there.
      config.configure(State.RecoverableAuthFailure)
               .substateOf(State.AuthFailure)
               .onEntry(this::incrementFailureCount)
               .permit(Trigger.InvalidateSession, State.UnAuthenticated)
               .permitIf(Trigger.Retry, State.UnAuthenticated, this::canRetry);
      
      // No Retry is permitted here, so authenticate() throws in this state.
      config.configure(State.UnrecoverableAuthFailure)
               .substateOf(State.AuthFailure)
               .onEntry(this::incrementFailureCount)
               .permit(Trigger.InvalidateSession, State.UnAuthenticated);

      // Server failures do not increment failureCount, and only InvalidateSession leaves this
      // state.
      config.configure(State.UnrecoverableServerFailure)
               .permit(Trigger.InvalidateSession, State.UnAuthenticated);

      return config;
   }
   
   /**
    * Has an acceptable authentication been successfully established?
    * 
    * @return
    */
   @Override
   public boolean isAuthenticated() {
      // This check can change state: in UnAuthenticated, when pickup is allowed and both options
      // are set, it fires ResetSessionInfo once.
      if (stateMachine.isInState(State.UnAuthenticated)) {
         synchronized (LOCK) {
            // pick up session info supplied through options, once
            if (   allowSessionReset.get()
                && OptionName.AuthSessionId.getPropertyValue().isPresent()
                && OptionName.AuthSharedSecret.getPropertyValue().isPresent()) {
               // Cleared before the transition so a later invalidation does not reload the same
               // option values.
               allowSessionReset.set(false);
               this.sessionId = OptionName.AuthSessionId.getPropertyValue().get();
               this.sharedSecret = OptionName.AuthSharedSecret.getPropertyValue().get();
               stateMachine.fire(Trigger.ResetSessionInfo);
               }
            }
         }
      return stateMachine.isInState(State.Authenticated);
   }

   /**
    * Are we attempting to establish an authenticated session with the server?
    * @return
    */
   private boolean isWaitingForResults() {
      return stateMachine.isInState(State.WaitingForResults);
   }

   /**
    * How many attempts have we made thus far to establish an authenticated session
    * with the server?
    * @return
    */
   public int getAttemptCount() {
      return attempts;
   }

   private void incrementAttempts() {
      attempts++;
   }

   /**
    * How many attempts have we made thus far to establish an authenticated
    * session with the server AND FAILED?
    * @return
    */
   public int getFailureCount() {
      return failureCount;
   }

   private void incrementFailureCount() {
      failureCount++;
   }

   /**
    * Can we retry a session authentication attempt without exceeding the max failures?
    * @return
    */
   private boolean canRetry() {
      // This compares attempts, not failureCount. With maxFailures 2, after the first attempt 1 <
      // 2 allows a retry, and after the second 2 < 2 does not.
      return (attempts < maxFailures);
   }

   private boolean cannotRetry() {
      return !canRetry();
   }

   private boolean shouldUseJWT(String jwt) {
      // A null or empty token is never sent, and a token already in consumedJWT is skipped, so a
      // fixed JSONWebToken option value goes out only once.
      if (StringUtil.stringIsNullOrEmpty(jwt)) {
         return false;
         }
      return ! consumedJWT.contains(jwt);
   }

   public void updateHeaders(HttpRequest post) throws HeaderGenerationException {
      String jwt;
      // Once authenticated, and without the server asking for JWTs on every call, no token header
      // is added.
      if( (isAuthenticated() && !useJwtForAllCalls)) {
         // Use only at the beginning of session or if no session yet
         jwt = null;
         }
      else {
         // A key-based token is generated per request when issuer and key options are set;
         // otherwise the static JSONWebToken option is used.
         if (OptionName.APIIssuer.getPropertyValue().isPresent() && OptionName.APIKey.getPropertyValue().isPresent()) {
            try {
               JWTSigningKey signingKey = JWTSigningKey.loadFromPkcs8File(
                     OptionName.APIIssuer.getPropertyValue().get()
                   , OptionName.APIKey.getPropertyValue().get()
                   , OptionName.APIKeyType.getPropertyValue().orElse(null)
               );
               // The audience can be overridden by a system property, with the default shown.
               String audience = SysProps.getString("JWT.audience.appstoreconnect").orElse("appstoreconnect-v1");
               JWTGenerator generator = new JWTGenerator(signingKey, audience);
               jwt = generator.jwtWithTimeout(20.0F, Map.of());
               }
            catch (Exception ex) {
               throw new HeaderGenerationException(ex);
            }
            }
         else {
            jwt = OptionName.JSONWebToken.getPropertyValue().orElse(null);
         }
         }
      if (shouldUseJWT(jwt)) {
         // Held until updateStateWithResults moves it into consumedJWT.
         pendingJWT = jwt;
         post.addHeader("Authorization", "Bearer " + jwt);
         }
   }
   
   /**
    * Attempt to generate an authorization header from a json web token stored in
    * Transporter options.
    * {@inheritDoc}
    *
    * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest,
    *         org.apache.http.protocol.HttpContext)
    */
   @Override
   public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
      try {
         updateHeaders(request);
         }
      catch (HeaderGenerationException hgx) {
         throw new HttpException("Could not generate JWT Headers", hgx);
         }
   }

   /**
    * Initiate an authentication attempt, if there is not a pending authentication attempt.
    */
   public void authenticate() throws AuthenticationFailedException {
      // Covers both failure substates. Retry is permitted only from RecoverableAuthFailure while
      // canRetry holds; otherwise this throws with the last server message, or with the
      // exception's default message when that is null.
      if (stateMachine.isInState(State.AuthFailure)) {
         if ( ! stateMachine.canFire(Trigger.Retry)) {
            throw new AuthenticationFailedException(authErrorMessage);
         }
         stateMachine.fire(Trigger.Retry);
      }
      
      // WaitingForResults permits no Authenticate trigger, so a pending attempt is left alone
      // instead of being fired again.
      if (isWaitingForResults()) {
         return;
      }

      stateMachine.fire(Trigger.Authenticate);
   }

   /**
    * Force the session to the "unauthenticated" state.
    */
   public void invalidateSession() {
      // Every state permits InvalidateSession, so this never hits an unhandled trigger.
      stateMachine.fire(Trigger.InvalidateSession);
   }

   @SuppressWarnings("unchecked")
   private void updateWaitingState(StatusLine statusLine, String operationName, Map<String, ?> results) {
      
      // A 200 with no results counts as an auth failure. Success true, or no Success and no
      // ErrorMessage, counts as success only with both session values present. 4xx means auth
      // failure. Any other status, including other 2xx, 3xx and 5xx, means server failure.
      // Example: 200 with {Success:false, ErrorMessage:"x"} stores "x" and fires
      // AuthenticationFailureOccurred.
      int statusCode = statusLine.getStatusCode();
      if (statusCode == 200) {
         if (null == results || results.isEmpty()) {
            stateMachine.fire(Trigger.AuthenticationFailureOccurred);
            return;
            }
         Boolean success = (Boolean)results.get("Success");
         String errorMessage = (String)results.get("ErrorMessage");

         if ((null == success && StringUtil.stringIsNullOrEmpty(errorMessage)) ||
             (null != success && success)) {

            // The result keys for the session values are named by the SessionIdKey and
            // SharedSecretKey system properties.
            String sessionId = (String)results.get(System.getProperty("SessionIdKey"));
            String sharedSecret = (String)results.get(System.getProperty("SharedSecretKey"));

            if (StringUtil.stringIsNotNullAndNotEmpty(sessionId) && StringUtil.stringIsNotNullAndNotEmpty(sharedSecret)) {
               this.sessionId = sessionId;
               this.sharedSecret = sharedSecret;
               stateMachine.fire(Trigger.Success);
               }
            else {
               // success reported, but session info not provided --- treat this as an error
               stateMachine.fire(Trigger.AuthenticationFailureOccurred);
               }
            }
         else {
            if (StringUtil.stringIsNotNullAndNotEmpty(errorMessage)) {
               authErrorMessage = errorMessage;
               }

            stateMachine.fire(Trigger.AuthenticationFailureOccurred);
            }
         }
      else if (statusCode >= 400 && statusCode < 500) {
         stateMachine.fire(Trigger.AuthenticationFailureOccurred);
         }
      else {
         stateMachine.fire(Trigger.ServerFailureOccurred);
         }
      }

   /* (non-Javadoc)
    * @see com.apple.transporter.core.webservice.WebServiceResultProcessor#updateStateWithResults(org.apache.http.StatusLine, java.lang.String, java.util.Map)
    */
   @Override
   public void updateStateWithResults(StatusLine statusLine, String operationName, Map<String, ?> results)
         throws AuthenticationFailedException, UnrecoverableOperationException {
      
      // Results change state only while an attempt is pending. Both unrecoverable states are
      // reported as exceptions; recoverable failures return normally so the caller can call
      // authenticate() again.
      if (isWaitingForResults()) {

            updateWaitingState(statusLine, operationName, results);
   
            if (stateMachine.isInState(State.UnrecoverableAuthFailure)) {
               throw new AuthenticationFailedException(authErrorMessage);
               }
   
            if (stateMachine.isInState(State.UnrecoverableServerFailure)) {
               throw new UnrecoverableOperationException("Communication error. Please use "
                     + OptionName.DiagnosticMode.getPropertyKey()
                     + " mode to check connectivity.");
               }
         }
      if (null != pendingJWT) {
         consumedJWT.add(pendingJWT); // regardless of success/failure of operation, the JWT has now been consumed
         pendingJWT = null;
         }
      int statusCode = statusLine.getStatusCode();
      if (statusCode == 200) {
         if (null == results || results.isEmpty()) {
            return;
            }
         // the response may tell us whether to send a jwt with every call
         final Boolean enableJWTForAllCalls = (Boolean)results.get("EnableJWTForAllCalls");
         if (null != enableJWTForAllCalls) {
            useJwtForAllCalls = enableJWTForAllCalls;
            }
         }
   }

   @Override
   public Pair<String, String> getSessionInfo() throws IllegalStateException {
      // isAuthenticated may first adopt session info from options.
      if ( ! isAuthenticated()) {
         throw new IllegalStateException("Application is not authenticated");
      }
      return Pair.of(sessionId, sharedSecret);
   }

   public static AuthStateMachine sharedInstance() {
      synchronized (LOCK) {
         if (null == SHARED_INSTANCE) {
            // Lazily created with maxFailures 1 and option-supplied session info when no OSGi
            // activation has run.
            SHARED_INSTANCE = new AuthStateMachine(
                  1, OptionName.AuthSessionId.getPropertyValue(), OptionName.AuthSharedSecret.getPropertyValue());
         }
         return SHARED_INSTANCE;
      }
   }
}
