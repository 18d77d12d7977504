package com.apple.transporter.core.transport.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultCertificateSupplierTest {

    /** A pod that sends only its default certificate, with an empty key list, still supplies it. */
    @Test
    void theDefaultCertificateIsSuppliedWhenTheKeyListIsEmpty() throws Exception {
        DefaultCertificateSupplier supplier = new DefaultCertificateSupplier(new HashMap<>(), "CERT", List.of(), null);

        assertEquals("CERT", supplier.getNextCertificate());
    }
}
