/*
 * Copies authentication values from Transporter options into outgoing request arguments, either
 * into a raw map (updateArgs) or into an AuthenticationArguments object (augment). The username is
 * always copied when set. Under session authentication, DSToken, Hsa2Headers and password are
 * added only while the shared auth information reports not authenticated; otherwise DSToken and
 * password are always copied. augment also gives password authentication precedence, adding only
 * the username and password. authInfo comes from OSGi injection or from the constructor.
 */
package com.apple.transporter.core.auth;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.webservice.ArgumentAugmenter;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;

import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON,
           property = {"augmenter.name=AuthenticationArgumentAugmenter"})
public class AuthenticationArgumentAugmenter implements
                                            ArgumentAugmenter<AuthenticationArguments> {

   // Map keys used by updateArgs for each credential.
   private final static String ARGUMENT_DICT__USERNAME_KEY = "Username";
   private final static String ARGUMENT_DICT__PASSWORD_KEY = "Password";
   private final static String ARGUMENT_DICT__DSTOKEN_KEY = "DSToken";
   private final static String ARGUMENT_DICT__HSA2HEADERS_KEY = "HttpHeaders";

   // Binds to the AuthStateMachine component through its authInfo.name property.
   @Reference(target = "(authInfo.name=AuthStateMachine)")
   SessionAuthenticationInformation authInfo;

   public AuthenticationArgumentAugmenter(SessionAuthenticationInformation authInfo) {
      this.authInfo = authInfo;
   }

   public AuthenticationArgumentAugmenter() {
      // for OSGi injection
   }

   
   @SuppressWarnings("unchecked")
   public void updateArgs(Map<String, Object> args) {
      // how can we use this reliably? Neither option implies authenticated status
      OptionName.Username
         .getPropertyValue()
         .ifPresent(x -> args.put(ARGUMENT_DICT__USERNAME_KEY, x));
      if (SessionAuthenticationInformation.shouldUseSessionAuthentication()) {
         // Once authenticated, credentials are left out. The check itself may first adopt session
         // info from options.
         if ( ! authInfo.isAuthenticated()) {
            OptionName.Hsa2Headers
               .getPropertyValue()
               .ifPresent(x -> args.put(ARGUMENT_DICT__HSA2HEADERS_KEY, x));
            OptionName.DSToken
               .getPropertyValue()
               .ifPresent(x -> args.put(ARGUMENT_DICT__DSTOKEN_KEY, x));
            // Should we really send this password along in all cases?
            OptionName.Password
               .getPropertyValue()
               .ifPresent(x -> args.put(ARGUMENT_DICT__PASSWORD_KEY, x));
         }
      } else {
         OptionName.DSToken
            .getPropertyValue()
            .ifPresent(x -> args.put(ARGUMENT_DICT__DSTOKEN_KEY, x));
         OptionName.Password
            .getPropertyValue()
            .ifPresent(x -> args.put(ARGUMENT_DICT__PASSWORD_KEY, x));
      }
   }

   @Override
   public void augment(AuthenticationArguments authArgs) {
      // how can we use this reliably? Neither option implies authenticated status
      OptionName.Username
         .getPropertyValue()
         .ifPresent(x -> authArgs.username = x);
      // Password authentication bypasses both session and token branches, so no DSToken or headers
      // are set.
      if (authArgs.getRequiresPasswordAuthentication()) {
         OptionName.Password
            .getPropertyValue()
            .ifPresent(x -> authArgs.password = x);
      } else if (SessionAuthenticationInformation.shouldUseSessionAuthentication()) {
         if ( ! authInfo.isAuthenticated()) {
            OptionName.Hsa2Headers
               .getPropertyValue()
               .ifPresent(x -> authArgs.hsa2Headers = x);
            OptionName.DSToken
               .getPropertyValue()
               .ifPresent(x -> authArgs.dsToken = x);
            // Should we really send this password along in all cases?
            OptionName.Password
               .getPropertyValue()
               .ifPresent(x -> authArgs.password = x);
        }
      } else {
         // Without session authentication, DSToken and password are sent whenever the options hold
         // them.
         OptionName.DSToken
            .getPropertyValue()
            .ifPresent(x -> authArgs.dsToken = x);
         OptionName.Password
            .getPropertyValue()
            .ifPresent(x -> authArgs.password = x);
      }
   }
}
