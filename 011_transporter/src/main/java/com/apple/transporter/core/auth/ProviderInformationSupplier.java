/*
 * Exposes an optional short name and an optional public id.
 */
package com.apple.transporter.core.auth;

import java.util.Optional;

public interface ProviderInformationSupplier {

   Optional<String> getShortName();
   Optional<String> getPublicId();
}
