package com.apple.transporter.core.auth.jwt;

import java.net.http.HttpRequest;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A supplier of JSON Web Tokens.
 */
public interface JWTSupplier {
    
    /**
     * Inside this interface and its implementors, a bare Exception means this nested class, not
     * java.lang.Exception.
     */
    public class Exception extends java.lang.Exception {
                    
        public Exception(String msg, Throwable throwable) {
            super(msg, throwable);
        }
    }

    /**
     * Generates a JWT with an exp claim that is the given
     * timeToLiveInMinutes into the future. This will also 
     * add the claims included in the otherClaims map.
     * 
     * @param timeToLiveInMinutes the number of minutes before the returned JWT expires
     * @param otherClaims other claims to add to the signed JWT
     * @return a signed jwt
     * @throws Exception when the jwt cannot be generated
     */
    public String jwtWithTimeout( float timeToLiveInMinutes, @Nonnull Map<String, Object> otherClaims ) 
            throws Exception;
    
    /**
     * Generates a JWT with an exp claim that is the given
     * timeToLiveInMinutes into the future.
     *
     * @param timeToLiveInMinutes the number of minutes before the returned JWT expires
     * @return a signed jwt
     * @throws Exception when the jwt cannot be generated
     */
    public default String jwtWithTimeout( float timeToLiveInMinutes ) 
            throws Exception 
    {
        // Map.of() is empty and immutable, so implementations must not modify otherClaims.
        return jwtWithTimeout(timeToLiveInMinutes, Map.of() );
    }
    
    /**
     * Adds an {@code Authorization} header to the given builder.
     * 
     * @param builder the builder to mutate
     * @param timeToLiveInMinutes the number of minutes before the returned JWT expires
     * @param otherClaims other claims to add to the signed JWT
     * @throws Exception when you can't add the jwt
     */
    public default void addAuthorizationHeader(@Nonnull HttpRequest.Builder builder, 
                                               float timeToLiveInMinutes, 
                                               @Nullable Map<String, Object> otherClaims) 
            throws Exception 
    {
        // A null builder fails here, before any token is signed.
        Objects.requireNonNull(builder, "builder is required");
        // A null otherClaims becomes an empty map, which keeps the @Nonnull contract of
        // jwtWithTimeout.
        final String jwt = jwtWithTimeout(timeToLiveInMinutes, 
                       Optional.ofNullable(otherClaims).orElse(Map.of() ) );
       
        // Here the token gets a "Bearer " prefix. HttpRequest.Builder.header adds rather than
        // replaces, so calling this twice yields two Authorization headers.
        builder.header("Authorization", "Bearer " + jwt);
    }
    
    /**
     * Adds an {@code Authorization} header to the given builder. 
     * 
     * @param builder the builder to mutate
     * @param timeToLiveInMinutes the number of minutes before the returned JWT expires
     * @throws Exception when you can't add the jwt
     */
    public default void addAuthorizationHeader(@Nonnull HttpRequest.Builder builder, 
                                               float timeToLiveInMinutes) 
            throws Exception 
    {
        addAuthorizationHeader(builder, timeToLiveInMinutes, Map.of() );
    }
}
