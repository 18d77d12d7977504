/*
 * Supplies a fixed JWT given by the caller. The token is checked non-empty once at construction,
 * and jwtWithTimeout returns it unchanged, ignoring the requested lifetime and extra claims.
 */
package com.apple.transporter.core.auth.jwt.impl;

import com.apple.transporter.core.auth.jwt.JWTSupplier;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Map;

import javax.annotation.Nonnull;

public class JWTOptionJWTSupplier implements JWTSupplier
{
    //  Simple JWTSupplier backed by a JWT provided using the various JSONWebToken options.
    private final String jwt;

    public JWTOptionJWTSupplier(@Nonnull String jwt)
    {
        this.jwt = ParamCheck.requireNonNullNonEmpty(jwt, "jwt");
    }

    @Override
    public String jwtWithTimeout(float timeToLiveInMinutes, @Nonnull Map<String, Object> otherClaims)
    {
        return jwt;
    }
}
