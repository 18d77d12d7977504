/*
 * Download failure that keeps the request which failed, so callers can see what it was.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.params.api.ParamCheck;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VbtxDownloadRequestException extends VbtxDownloadException {
    public final VbtxDownloadRequest request;

    public VbtxDownloadRequestException(@Nonnull VbtxDownloadRequest request,
            @Nullable Throwable cause) {
        super("VBTX Download failed", cause);
        // The request must not be null, but the cause may be.
        this.request = ParamCheck.requireNonNull(request, "request");
    }
}
