package com.apple.transporter.core.auth.jwt;

import com.apple.transporter.core.api.OptionName;

import javax.annotation.Nonnull;

/**
 * A factory for building JWTSupplier objects.
 */
public interface JWTSupplierFactory {
        
    public class Exception extends java.lang.Exception {
        
        public Exception(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
    
    /**
     * Creates a JWT supplier with a given issuer, key identifier, key type and audience.
     * 
     * @param issuer     the issuer identifier
     * @param keyId      the key identifier
     * @param keyType    the key type
     * @param audience   the audience
     * @return a JWT supplier
     * @throws Exception when you can't create the supplier
     */
    public JWTSupplier make(@Nonnull String issuer, @Nonnull String keyId, @Nonnull String keyType, @Nonnull String audience) 
            throws Exception;

    /**
     * Creates a JWT supplier with the given audience and property-resolved issuer,
     * key identifier and key type.
     * 
     * This overload will resolve the issuer, key identifier and key type from:
     * <ul>
     * <li>API issuer: {@link OptionName#APIIssuer}</li>
     * <li>API key: {@link OptionName#APIKey}</li>
     * <li>API key type: {@link OptionName#APIKeyType}</li>
     * </ul>
     * An absent one is passed as null, so that make can fall back to the web-token option.
     * 
     * @param audience the audience to be used in the JWT
     * @return a JWT supplier
     * @throws JWTSupplierFactory.Exception if the supplier could not be created
     */
    public default JWTSupplier make(@Nonnull String audience) 
            throws JWTSupplierFactory.Exception 
    {
        return make((String) OptionName.APIIssuer.getPropertyValue().orElse(null),
                    (String) OptionName.APIKey.getPropertyValue().orElse(null),
                    (String) OptionName.APIKeyType.getPropertyValue().orElse(null),
                    audience);
    }
}
