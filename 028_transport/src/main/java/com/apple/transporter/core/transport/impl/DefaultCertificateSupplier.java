package com.apple.transporter.core.transport.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A default implementation of {@link CertificateSupplier} that extracts the appropriate certificate based upon a host name to key name
 * and a key name to certificate mapping.
 */
public class DefaultCertificateSupplier implements CertificateSupplier {
    /**
     * Never null, because a null argument becomes an empty map. reset() may add a generated entry
     * to it, which changes a map the caller passed in.
     */
    private final Map<String, String> certsAndTokensMap;
    private final String certificate;
    /**
     * Certificates already handed out. getNextCertificate() skips these until reset() clears the
     * set.
     */
    private final Set<String> consumedCertificates = new HashSet<>();
    private List<String> certificateKeyList;
    private Iterator<String> keyListIterator;
    /**
     * Maps a host to a certificate key. When this is null or empty, every host gets the default
     * certificate.
     */
    private final Map<String, String> hostsToCertKeyMap; // host -> certificate key
    private Predicate<String> certificateFilter;

    /**
     * Constructs an instance of this class with the specified certificate token map and name to certificate key map.
     *
     * @param certsAndTokensMap     A map containing a key->certificate relationship, or {@code null} if no such mappings exist.
     * @param certificate The default certificate to be used.
     * @param certificateKeyList    A list of keys in the data structure representing the certificate key retrieval order, or {@code null}
     *                              if no such list exists.
     * @param hostsToCertKeyMap     A mapping between a host and the key of the certificate to send.
     */
    public DefaultCertificateSupplier(@Nullable Map<String, String> certsAndTokensMap,
                                      @Nullable String certificate,
                                      @Nullable List<String> certificateKeyList,
                                      @Nullable Map<String, String> hostsToCertKeyMap) {
        this.certsAndTokensMap = null == certsAndTokensMap ? new HashMap<>() : certsAndTokensMap;
        this.certificate = certificate;
        this.certificateKeyList = certificateKeyList;
        this.hostsToCertKeyMap = hostsToCertKeyMap;
        // By default only null certificates are filtered out.
        this.certificateFilter = Objects::nonNull;

        // Must run last, because it needs the map, the default certificate and the key list
        // assigned first.
        reset();
    }

    @Override
    public void setCertificateFilter(Predicate<String> certificateFilter) {
        // A null filter brings back the default non-null check instead of leaving the filter null.
        this.certificateFilter = Objects.requireNonNullElseGet(certificateFilter, () -> Objects::nonNull);
    }

    @Override
    public String getCertificateForHost(final String hostname) throws CertificateNotFoundException {
        if ((null != this.hostsToCertKeyMap) && !this.hostsToCertKeyMap.isEmpty()) {
            final String key = this.hostsToCertKeyMap.get(hostname);

            if (null == key) {
                throw new CertificateNotFoundException(String.format("Could not find a certificate for the host = \"%s\".", hostname));
            }

            final String cert = this.certsAndTokensMap.get(key);

            if (null == cert) {
                throw new CertificateNotFoundException(String.format(
                        "Could not find a certificate for the host and key = (%1$s, %2$s).", hostname, key));
            }

            // A filtered-out certificate is an error here. Unlike getNextCertificate(), the map
            // has no second key to try.
            if (certificateFilter.test(cert)) {
                consumedCertificates.add(cert);
                return cert;
            }

            throw new CertificateNotFoundException(String.format(
                    "Could not find a certificate for the host and key = (%1$s, %2$s), it was filtered out.", hostname, key));
        } else {
            Logger.info("The hosts to certificate key map is null or empty. Using default certificate.");

            // A null default certificate fails the default filter, so the lookup throws.
            if (certificateFilter.test(certificate)) {
                consumedCertificates.add(certificate);
                return certificate;
            }

            throw new CertificateNotFoundException(String.format("Could not find a certificate for the host = \"%s\".", hostname));
        }
    }

    @Override
    public String getNextCertificate() throws CertificateNotFoundException, CertificateSupplyExhaustedException {
        try {
            String cert;

            // Walks keys in list order, skipping certificates the filter rejects or that were
            // already handed out. For keys [a, b] that both map to the same certificate, only a's
            // is returned, and the next call is exhausted.
            do {
                final String key = this.keyListIterator.next();
                cert = this.certsAndTokensMap.get(key);

                // A key with no certificate stops the search with an error; it is not skipped.
                if (null == cert) {
                    throw new CertificateNotFoundException(String.format("Could not find a certificate for the key = \"%s\".", key));
                }
            } while (!certificateFilter.test(cert) || consumedCertificates.contains(cert));

            consumedCertificates.add(cert);
            return cert;
        } catch (NoSuchElementException nsex) {
            throw new CertificateSupplyExhaustedException();
        }
    }

    @Override
    public void reset() {
        /*
         * In the case that null == this.certificateKeyList or the underlying array is empty, this
         * will need to create that and populate based on the default cert data.
         */
        if (null == this.certificateKeyList || this.certificateKeyList.isEmpty()) {
            // Finds the first map key holding the default certificate. HashMap order decides which
            // key wins when several keys hold it.
            if (!StringUtil.stringIsNullOrEmpty(this.certificate)) {
                this.certificateKeyList = null;
                for (final Map.Entry<String, String> entry : this.certsAndTokensMap.entrySet()) {
                    if (Objects.equals(entry.getValue(), this.certificate)) {
                        this.certificateKeyList = Collections.singletonList(entry.getKey());
                        break;
                    }
                }
            } else { // no default certificate
                // An empty list is not null, so the block below does not apply and the supplier
                // starts exhausted.
                this.certificateKeyList = Collections.emptyList();
            }
        }

        // Should hit this if the default cert data also did not give us data to work with.
        if (null == this.certificateKeyList) {
            final String key = UUID.randomUUID().toString();

            this.certsAndTokensMap.put(key, this.certificate);
            this.certificateKeyList = Collections.singletonList(key);
        }

        // Clearing this lets certificates that were already handed out be returned again.
        this.consumedCertificates.clear();
        this.keyListIterator = this.certificateKeyList.iterator();
    }
}
