package com.apple.transporter.download.api;

import javax.annotation.Nonnull;

/**
 * A download service.
 *
 * @param <Req> a download request
 */
public interface DownloadService<Req> {
    /**
     * Executes the download based on the given delegate.
     *
     * @param delegate delegate where you can configure the request-specific values
     * @return the download results
     */
    DownloadResults execute(@Nonnull DownloadServiceDelegate<Req> delegate);
}
