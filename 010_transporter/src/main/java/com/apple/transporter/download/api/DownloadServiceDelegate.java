package com.apple.transporter.download.api;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Object used to configure the {@link DownloadService} according to the needs of the delegate.
 *
 * @param <Req> the type of the request
 *
 */
public interface DownloadServiceDelegate<Req> {
    /**
     * Returns the name of the asset type.
     *
     * @return the name of the asset type.
     */
    public @Nonnull String assetTypeName();

    /**
     * Returns the destination path where all downloaded assets will be placed.
     *
     * @return the destination path.
     */
    public @Nonnull Path destinationPath();

    /**
     * Returns a {@link Function} that will calculate the disk space needed for the download to
     * succeed. The {@link Function}'s input parameter is a {@link List} of {@link Long} file sizes
     * and output is a {@code long} that represents the minimum expected space in bytes.
     *
     * @return a {@link Function} that will calculate the needed disk space.
     */
    public default Function<List<Long>, Long> requiredDiskSpaceFunction() {
        // With no overhead the default needs just the sum of the file sizes, e.g. 200 and 300 give
        // 500.
        return DownloadDiskSpaceStrategy.NO_ADDITIONAL_OVERHEAD.requiredDiskSpaceFunction(0);
    }

    /**
     * Returns an optional {@code KeyPair}.
     *
     * @return an optional {@code KeyPair}.
     */
    public default Optional<KeyPair> keypair() {
        // Empty by default, so a delegate that supplies no key pair needs no override.
        return Optional.empty();
    }

    /**
     * Returns {@code Map<String, List<String>>} of custom headers.
     *
     * @return headers.
     */
    public @Nonnull Map<String, List<String>> headers();

    /**
     * Returns the request that we want to process.
     *
     * @throws Exception if there is an issue with the request.
     * @return the download request.
     */
    public @Nonnull Req request() throws Exception;

    /**
     * Validate the download request.
     *
     * @throws RequestValidationException if there is an issue with the request.
     */
    public void validateRequest() throws RequestValidationException;

    /**
     * Returns the vendor id from the request.
     *
     * @param request the request for which vendor id is required.
     * @return vendor id.
     */
    public @Nonnull String vendorId(@Nonnull Req request);

    /**
     *
     * Returns the name of the thread factory that will be used to create new threads.
     *
     * @return the name of the thread factory that will be used to create new threads.
     */
    public @Nonnull String threadFactoryName();
}
