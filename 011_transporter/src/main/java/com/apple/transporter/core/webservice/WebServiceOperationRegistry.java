/*
 * Maps a mode string to a registered supplier, so operationForMode can build that mode's
 * operation.
 */
package com.apple.transporter.core.webservice;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public interface WebServiceOperationRegistry {
    WebServiceOperation operationForMode(@Nonnull String mode);
    void registerSupplierForMode(@Nonnull Supplier<WebServiceOperation> webServiceOperationSupplier, @Nonnull String mode);
}
