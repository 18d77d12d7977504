package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.ProviderPublicIdFinder;
import com.apple.transporter.core.auth.ProviderInformationSupplier;

import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * The provider public id for the REST clients, as given by the options (the JWT issuer, the
 * provider public id or the API issuer option); a malformed JWT is a FinderException.
 */
@Component(scope = ServiceScope.SINGLETON, name = "rest.provider-public-id-finder")
public class DefaultProviderPublicIdFinder implements ProviderPublicIdFinder {

    /**
     * This is injected by the OSGi component runtime.
     */
    @Reference
    private ProviderInformationSupplier providerInformationSupplier;

    @Override
    public Optional<String> findPublicId() throws FinderException {
        // A malformed value shows up as IllegalArgumentException. It is rethrown as
        // FinderException, keeping both the message and the cause.
        try {
            return providerInformationSupplier.getPublicId();
        } catch (IllegalArgumentException ex) {
            throw new FinderException("Cannot determine the content provider's public identifier: " + ex.getMessage(), ex);
        }
    }
}
