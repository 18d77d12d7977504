/*
 * Builds a JWTSupplier for an issuer, key id, key type and audience. It asks the injected signing
 * key locator for the key and wraps it in a JWTGenerator. If any argument check fails, it falls
 * back to a token given through the JSONWebToken option and returns a supplier that hands out that
 * fixed token. Checked key-loading failures are rethrown as JWTSupplierFactory.Exception.
 */
package com.apple.transporter.core.auth.jwt.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.jwt.JWTGenerator;
import com.apple.transporter.core.auth.jwt.JWTSigningKey;
import com.apple.transporter.core.auth.jwt.JWTSigningKeyLocator;
import com.apple.transporter.core.auth.jwt.JWTSupplier;
import com.apple.transporter.core.auth.jwt.JWTSupplierFactory;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
        scope = ServiceScope.SINGLETON
)
public class DefaultJWTSupplierFactory implements JWTSupplierFactory
{
    /**
     * Bound by the OSGi runtime; make relies on it being set before the first call.
     */
    @Reference
    protected JWTSigningKeyLocator signingKeyLocator;

    // construction from a JWTSigningKey
    @Override
    public JWTSupplier make(@Nonnull String issuerId,
                            @Nonnull String apiKey,
                            @Nonnull String keyType,
                            @Nonnull String audience)
    throws JWTSupplierFactory.Exception
    {
        try
        {
            // Every argument must be non-null here, including keyType, even though the locator can
            // infer a missing key type. Any failed check is routed to the option fallback below.
            ParamCheck.requireNonNull(issuerId, "issuerId");
            ParamCheck.requireNonNull(apiKey, "apiKey");
            ParamCheck.requireNonNull(keyType, "keyType");
            ParamCheck.requireNonNull(audience, "audience");
        }
        catch(RuntimeException rtx)
        {
            //  Last ditch effort.  Check for an option.
            Optional<String> commandLineJWT = OptionName.JSONWebToken.getPropertyValue();
            // The original exception is rethrown when the option is absent or blank after
            // trimming, so the caller still sees the failed argument check.
            if ( commandLineJWT.isEmpty() )
            {
                throw rtx;
            }
            else
            {
                String jwt = commandLineJWT.get().trim();
                if ( jwt.isEmpty() )
                {
                    throw rtx;
                }
                return new JWTOptionJWTSupplier(jwt);
            }
        }
        try
        {
            JWTSigningKey signingKey = signingKeyLocator.getSigningKey(issuerId, apiKey, keyType);
            return new JWTGenerator(signingKey, audience);
        }
        catch(IOException | NoSuchAlgorithmException | InvalidKeyException ex)
        {
            throw new JWTSupplierFactory.Exception("could not make a JWTSupplier", ex);
        }
    }
}
