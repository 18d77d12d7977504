/*
 * Prepares one audiobook for download: it makes a local folder named after the vendor id, can
 * write the audiobook's metadata there as JSON, and asks the content-delivery REST API to create a
 * download instance tied to a public key. The API response is then turned into a
 * VbtxDownloadRequest through VbtxAudiobookHelper. Instances come from make, followed by
 * withApiClient and withKeyPair, because call reads the key pair and createDownloadOperations
 * needs the API client. withProviderPublicId is optional and decides which endpoint variant is
 * used. call hands the key pair to the helper and resets the helper in a finally block, whether or
 * not the request succeeds.
 */
package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.iris.corella.api.AudiobookDownloadsApi;
import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.iris.corella.model.AudiobookDeliveryRelationshipsAudiobookData;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequest;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequestData;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequestDataAttributes;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequestDataRelationships;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequestDataRelationshipsAudiobook;
import com.apple.transporter.iris.corella.model.AudiobookDownloadResponse;
import com.apple.transporter.iris.corella.model.W3Audiobook;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AudiobookDownloader implements Callable<VbtxDownloadRequest> {

    /**
     * Attempt limit that call copies onto each VbtxDownloadRequest it builds.
     */
    static final int MAX_DOWNLOAD_ATTEMPT = 4;

    final CorrelationKey correlationKey;
    final String publicIdentifier;
    final String vendorId;
    final W3Audiobook audiobook;
    final Path audiobookRoot;
    final VbtxAudiobookHelper vbtxHelper;
    private ApiClient apiClient;
    private KeyPair keyPair;
    private String providerPublicId;

    /**
     * Private, so instances come only from make; it rejects a null correlation key, audiobook or
     * root, and null or empty identifiers.
     */
    private AudiobookDownloader(@Nonnull final CorrelationKey correlationKey, @Nonnull final String publicIdentifier,
            @Nonnull final String vendorId, @Nonnull final W3Audiobook audiobook,
            @Nonnull final Path audiobookRoot) {
        this.correlationKey = ParamCheck.requireNonNull(correlationKey, "correlationKey");
        this.publicIdentifier = ParamCheck.requireNonNullNonEmpty(publicIdentifier, "publicIdentifier");
        this.vendorId = ParamCheck.requireNonNullNonEmpty(vendorId, "vendorId");
        this.audiobook = ParamCheck.requireNonNull(audiobook, "audiobook");
        this.audiobookRoot = ParamCheck.requireNonNull(audiobookRoot, "audiobookRoot");
        vbtxHelper = new VbtxAudiobookHelper();
    }

    public AudiobookDownloader withApiClient(@Nonnull final ApiClient apiClient) {
        this.apiClient = ParamCheck.requireNonNull(apiClient, "apiClient");
        return this;
    }

    /**
     * Goes through ParamCheck.requirePreviouslySet, so call depends on withKeyPair having run
     * before it.
     */
    public KeyPair getKeyPair() {
        return ParamCheck.requirePreviouslySet(keyPair, "keyPair");
    }

    public AudiobookDownloader withKeyPair(@Nonnull final KeyPair keyPair) {
        this.keyPair = ParamCheck.requireNonNull(keyPair, "keyPair");
        return this;
    }

    /**
     * Null is accepted and is the default; it makes createDownloadOperations use the create
     * endpoint without a provider id in the path.
     */
    public AudiobookDownloader withProviderPublicId(final String providerPublicId) {
        this.providerPublicId = providerPublicId;
        return this;
    }

    /**
     * Returns the same instance and checks nothing; a missing API client or key pair only shows up
     * once call runs.
     */
    public AudiobookDownloader build() {
        return this;
    }

    /**
     * Creates the root path of the audiobook, skipping creation if the path in question already exists.
     */
    public void createAudiobookRoot() throws IOException {
        // Files.createDirectories also creates missing parent folders and does not fail when the
        // folder already exists.
        Files.createDirectories(audiobookRoot);
    }

    /**
     * Takes the pulled audiobook information and writes it to json in the root.
     */
    public void writeMetadataJson(@Nonnull final ObjectWriter objectWriter) throws IOException {
        ParamCheck.requireNonNull(objectWriter, "objectWriter");
        Path metadataJsonPath = audiobookRoot.resolve("metadata.json");
        Files.deleteIfExists(metadataJsonPath);
        objectWriter.writeValue(metadataJsonPath.toFile(), audiobook);
    }

    /**
     * Fills in the fields the helper does not set: the correlation key value, the attempt limit
     * and the absolute audiobook root.
     */
    @Override
    public VbtxDownloadRequest call() throws Exception {
        // This is where the info needs to get propagated to the VbtxDownloadRequest that can be sent out to the VbtxDownloadService.
        Logger.info("Getting download instructions for audiobook, vendor id: " + vendorId + ", public id: "
                + publicIdentifier);
        // Use the key pair to get the instructions that tell you how to download the files
        vbtxHelper.setKeyPair(getKeyPair());
        try {
            final AudiobookDownloadResponse response = createDownloadOperations();
            final VbtxDownloadRequest vbtxDownloadRequest = vbtxHelper.makeDownloadRequest(response);
            vbtxDownloadRequest.correlationKey = correlationKey.value();
            vbtxDownloadRequest.maxAttempts = MAX_DOWNLOAD_ATTEMPT;
            // toAbsolutePath resolves a relative destination against the working directory, so the
            // request carries a full path.
            vbtxDownloadRequest.rootPath = audiobookRoot.toAbsolutePath().toString();
            return vbtxDownloadRequest;
        } finally {
            // Runs even when the API call or the conversion throws, so the helper is reset after
            // every call.
            vbtxHelper.reset();
        }
    }

    /**
     * Creates the instance that tells Corella this download is requested.
     */
    private AudiobookDownloadResponse createDownloadOperations()
            throws ApiException {
        // The encoded public key is sent as Base64 without '=' padding; for example, 4 bytes give
        // 6 characters instead of 8.
        final byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
        final String publicKeyBase64 = Base64.getEncoder().withoutPadding().encodeToString(publicKeyBytes);
        final AudiobookDownloadCreateRequestDataAttributes attrs = new AudiobookDownloadCreateRequestDataAttributes()
                .publicKey(publicKeyBase64);
        // Links the download to the audiobook by its public identifier, typed as audiobooks.
        final AudiobookDownloadCreateRequestDataRelationships rels = new AudiobookDownloadCreateRequestDataRelationships()
                .audiobook(new AudiobookDownloadCreateRequestDataRelationshipsAudiobook()
                .data(new AudiobookDeliveryRelationshipsAudiobookData().id(publicIdentifier)
                .type(AudiobookDeliveryRelationshipsAudiobookData.TypeEnum.AUDIOBOOKS)));

        final AudiobookDownloadCreateRequestData data = new AudiobookDownloadCreateRequestData()
                .type(AudiobookDownloadCreateRequestData.TypeEnum.AUDIOBOOKDOWNLOADS)
                .attributes(attrs)
                .relationships(rels);

        final AudiobookDownloadCreateRequest request = new AudiobookDownloadCreateRequest().data(data);
        // The API client is checked only here, after the request body has been built.
        final ApiClient client = ParamCheck.requirePreviouslySet(apiClient, "apiClient");
        final AudiobookDownloadsApi downloadsApi = new AudiobookDownloadsApi(client);
        // A provider id present selects the variant that puts it in the path; otherwise the plain
        // create instance request is sent.
        if (null != providerPublicId) {
            final AudiobookDownloadsApi.AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest apiRequest = AudiobookDownloadsApi.AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest.newBuilder()
                    .publicProviderId(providerPublicId)
                    .audiobookDownloadCreateRequest(request)
                    .build();
            return apiRequest.executeUsingApi(downloadsApi);
        } else {
            final AudiobookDownloadsApi.AudiobookDownloadsCreateInstanceApiRequest apiRequest = AudiobookDownloadsApi.AudiobookDownloadsCreateInstanceApiRequest.newBuilder()
                    .audiobookDownloadCreateRequest(request)
                    .build();
            return apiRequest.executeUsingApi(downloadsApi);
        }
    }

    public static AudiobookDownloader make(@Nonnull final CorrelationKey correlationKey,
            @Nonnull final String publicIdentifier,
            @Nonnull final W3Audiobook audiobook,
            @Nonnull final Path destinationPath) {
        // The vendor id comes from the audiobook id, not from the caller's public identifier.
        final String vendorId = computeVendorId(audiobook.getId());
        // For example, destination /out and audiobook id "abc:123" give vendor id "123" and root
        // /out/123.audiobook.
        final Path audiobookRoot = destinationPath.resolve(vendorId + ".audiobook");
        return new AudiobookDownloader(correlationKey, publicIdentifier, vendorId, audiobook, audiobookRoot);
    }

    /**
     * Returns the text after the first colon, so "a:b:c" gives "b:c" and "abc:" gives an empty
     * string; an id without a colon is returned unchanged. A null id is replaced by "N/A" only for
     * the search, which finds no colon, so null is returned.
     */
    static String computeVendorId(@Nullable final String identifier) {
        final int colonIndex = Optional.ofNullable(identifier)
                .orElse("N/A")
                .indexOf(':');
        if (colonIndex >= 0) {
            return identifier.substring(colonIndex + 1);
        }
        return identifier;
    }
}
