/*
 * Contract for finding an optional public id, with a nested checked exception carrying a message
 * and cause for failures.
 */
package com.apple.transporter.core.api;

import java.util.Optional;

public interface ProviderPublicIdFinder {

    public class FinderException extends Exception {

        public FinderException(String message, final Exception ex) {
            super(message, ex);
        }
    }


    Optional<String> findPublicId() throws FinderException;
}
