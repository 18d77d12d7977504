/*
 * Builds a signed compact JWT. The claims carry the key's issuer, the configured audience and an
 * expiry, and the header carries the key id and an ECDSA algorithm that JWTSigningKey picks from
 * the curve size.
 */
package com.apple.transporter.jwt;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class JWTGenerator {
    private final JWTSigningKey signingKey;
    private final String audience;

    public JWTGenerator(JWTSigningKey signingKey, String audience) {
        this.signingKey = signingKey;
        this.audience = audience;
    }

    public String generate(float timeToLive) throws JoseException {
        // Create the Claims, which will be the content of the JWT
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(signingKey.getIssuer());
        claims.setAudience(audience);
        // timeToLive is in minutes and may be fractional; for example, 0.5 sets the expiry thirty
        // seconds from now.
        claims.setExpirationTimeMinutesInTheFuture(timeToLive);
   
        JsonWebSignature jws = new JsonWebSignature();
      
        jws.setHeader("typ", "JWT");
        jws.setAlgorithmHeaderValue(signingKey.getAlgorithmHeader());
        jws.setKeyIdHeaderValue(signingKey.getKeyId());
        jws.setKey(signingKey);
        jws.setPayload(claims.toJson());
      
        String jwt = jws.getCompactSerialization();
        return jwt;
    }
}
