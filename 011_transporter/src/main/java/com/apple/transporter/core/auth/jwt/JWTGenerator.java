package com.apple.transporter.core.auth.jwt;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

/**
 * JWTGenerator generates JWTs from a private key and a simple configuration.
 */
public class JWTGenerator implements JWTSupplier {
    
    /**
     * The signing key for this generator.
     */
    private final JWTSigningKey signingKey;
    
    /**
     * The audience for any JWT generated.
     */
    private final String audience;
    
    /**
     * Construct a JWTGenerator with the signing key object and audience.
     * 
     * @param signingKey the signing key to use
     * @param audience the JWT audience to use
     */
    public JWTGenerator( JWTSigningKey signingKey, String audience ) {
        this.signingKey = signingKey;
        this.audience = audience;
    }
    
    /**
     * This method passes no extra claims and unwraps the cause so that callers keep receiving
     * JoseException.
     */
    @Deprecated
    public String generate( float timeToLiveInMinutes ) 
            throws JoseException 
    {
        try {
            return jwtWithTimeout(timeToLiveInMinutes, Map.of());
        } catch ( Exception e ) {
            // Exception here resolves to JWTSupplier.Exception, inherited from the interface, not
            // java.lang.Exception. Its only source in jwtWithTimeout wraps a JoseException, so the
            // cast holds.
            throw (JoseException) e.getCause();
        }
    }
    
    /**
     * Generates a JWT with an exp claim that is the given
     * timeToLiveInMinutes into the future.
     * 
     * @param timeToLiveInMinutes the number of minutes the given token should live
     * @param otherClaims a map of other claims to add to the JWT
     * @return a {@link String} that represents the signed JWT
     * @throws com.apple.transporter.core.auth.jwt.JWTSupplier.Exception if there's a JoseException
     */
    @Override
    public String jwtWithTimeout( float timeToLiveInMinutes, @Nullable Map<String, Object> otherClaims ) 
            throws Exception 
    {
        try {
            final JwtClaims claims = new JwtClaims();
            
            claims.setIssuer(signingKey.getIssuer());
            claims.setAudience(audience);

            // Only key type "individual" sets sub to "user". A null key type, or any other value,
            // leaves the subject unset.
            Optional.ofNullable( signingKey.getKeyType() )
                    .flatMap(keyType -> {
                        Optional<String> optional;
                        
                        switch( keyType ) {
                        case "individual":
                            optional = Optional.of("user");
                            break;
                        default:
                            optional = Optional.empty();
                            break;
                        }
                        return optional;
                    }).ifPresent( claims::setSubject );

            // A null map adds nothing, and entries with null values are skipped. Extra claims are
            // applied after iss, aud and sub, so an entry under one of those names replaces it.
            // exp is set afterwards, so it always follows timeToLiveInMinutes.
            Optional.ofNullable( otherClaims )
                    .ifPresent( additionalClaims -> {
                          additionalClaims.entrySet().stream()
                                          .filter(  entry -> entry.getValue() != null )
                                          .forEach( entry -> claims.setClaim( entry.getKey(), entry.getValue() ) );
                    });

            // For example, 20 minutes gives exp = now + 1200 seconds.
            claims.setExpirationTimeMinutesInTheFuture(timeToLiveInMinutes);
            
            final JsonWebSignature jws = new JsonWebSignature();
            jws.setHeader("typ", "JWT");
            // The alg value follows the key's curve size, as given by getAlgorithmHeader. kid
            // carries the key id so the receiver can pick the verification key.
            jws.setAlgorithmHeaderValue(signingKey.getAlgorithmHeader());
            jws.setKeyIdHeaderValue(signingKey.getKeyId());
            jws.setKey(signingKey);
            jws.setPayload(claims.toJson());
            
            final String serializedJWT = jws.getCompactSerialization();
            
            return serializedJWT;
        } catch ( JoseException joseException ) {
            throw new Exception("could not generate a JWT", joseException);
        }
    }
}
