package com.apple.transporter.core.util;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 *  Utility class providing common functionality for stuff with {@link URI URIs}.
 */
public class URIUtil {

    private URIUtil() {
        // Private constructor
    }

    /**
     * Retrieves the host / port from the given {@link URI uri}, adding the port if necessary given the scheme
     * provided.
     *
     * @param uri URI to retrieve the host/port from
     * @return A pair where the first value is the host and the second value is an optional port.
     */
    @Nonnull
    public static Pair<String, Optional<Integer>> hostAndPort(@Nonnull URI uri) {
        Objects.requireNonNull(uri, "uri is required");

        // A URI with no explicit port gives -1 here.
        int port = uri.getPort();
        if (-1 == port) {
            String scheme = uri.getScheme();
            // The scheme is compared without regard to case, so "HTTPS" also gives 443.
            if ("https".equalsIgnoreCase(scheme)) {
                return Pair.of(uri.getHost(), Optional.of(443));
            } else if ("http".equalsIgnoreCase(scheme)) {
                return Pair.of(uri.getHost(), Optional.of(80));
            }

            // Other schemes have no default port here, so the port is left empty. The host may be
            // null for URIs that have no server part.
            return Pair.of(uri.getHost(), Optional.empty());
        } else {
            return Pair.of(uri.getHost(), Optional.of(port));
        }
    }
}
