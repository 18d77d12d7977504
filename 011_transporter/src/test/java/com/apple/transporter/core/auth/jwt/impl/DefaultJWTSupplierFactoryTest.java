package com.apple.transporter.core.auth.jwt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultJWTSupplierFactoryTest {

    @Test
    void aWebTokenAloneSuppliesThatToken() throws Exception {
        System.setProperty("jwt", "header.claims.signature");
        try {
            assertEquals("header.claims.signature",
                    new DefaultJWTSupplierFactory().make("appstoreconnect-v1").jwtWithTimeout(20.0f));
        } finally {
            System.clearProperty("jwt");
        }
    }
}
