package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;

/**
 * Use this interface to create uploader objects
 */
public interface HttpUploaderFactory {

    /**
     * Returns a configured, rate-limited thread pool executor.
     *
     * @return A configured RateLimitedThreadPoolExecutor object
     */
    RateLimitedThreadPoolExecutor getExecutor();

    /**
     * Returns an HTTP uploader
     *
     * @return An HTTP uploader object
     */
    HttpUploader getUploader();

    /**
     * Creates a configured HTTP uploader instance
     *
     * @return An HttpUploader implementation
     */
    default HttpUploader make() {
        // The executor is injected after creation, so getUploader must not rely on one being set
        // already.
        HttpUploader uploader = getUploader();
        RateLimitedThreadPoolExecutor executor = getExecutor();
        uploader.setExecutor(executor);

        return uploader;
    }

}
