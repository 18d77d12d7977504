/*
 * Holds one HTTP request for a single file part: its method, target URI and headers are fixed at
 * construction, while an entity tag and two status flags are updated as the request proceeds.
 * Operations order by their file part, so sorting a batch follows the file parts' own ordering.
 */
package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.URIUtil;
import com.apple.transporter.params.api.ParamCheck;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Represents all information needed to execute a given http request
 */
public class HttpOperation implements Comparable<HttpOperation> {

    private final FilePartInfo filePartInfo;
    private final String method;
    private final URI uri;
    private final Map<String, String> headers;
    /**
     * Atomic flags let one thread mark the operation finished, or its tag checked, while other
     * threads read it; both start false.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final AtomicBoolean etagVerified = new AtomicBoolean(false);

    /**
     * Stays null until setEntityTag runs, which getEntityTag reports as an empty Optional; once
     * set it cannot be cleared, because the setter rejects null.
     */
    private String entityTag;

    public HttpOperation(@Nonnull final FilePartInfo filePartInfo, @Nonnull final String method,
                         @Nonnull final URI uri, @Nonnull final Map<String, String> headers) {
        this.filePartInfo = ParamCheck.requireNonNull(filePartInfo, "filePartInfo");
        this.method = ParamCheck.requireNonNull(method, "method");
        this.uri = ParamCheck.requireNonNull(uri, "uri");
        this.headers = ParamCheck.requireNonNull(headers, "headers");
    }

    @Nonnull
    public String getContentType() {
        // Falls back to application/octet-stream when no header is stored under the key
        // content-type, as matched by the map's own key lookup.
        return headers.getOrDefault("content-type", "application/octet-stream");
    }

    @Nonnull
    public FilePartInfo getFilePartInfo() { return filePartInfo; }

    @Nonnull
    public String getMethod() { return method; }

    @Nonnull
    public URI getURI() { return uri; }

    @Nonnull
    public Map<String, String> getHeaders() { return headers; }

    @Nonnull
    public Pair<String, Optional<Integer>> hostAndPort() {
        return URIUtil.hostAndPort(uri);
    }

    public Optional<String> getEntityTag() {
        return Optional.ofNullable(entityTag);
    }

    public void setEntityTag(@Nonnull final String value) {
        this.entityTag = ParamCheck.requireNonNull(value, "value");
    }

    public boolean isFinished() { return finished.get(); }

    public boolean isEtagVerified() {
        return etagVerified.get();
    }

    public void setEtagVerified(boolean etagVerified) {
        this.etagVerified.set(etagVerified);
    }

    public void setFinished(boolean finished) { this.finished.set(finished); }

    /**
     * Compares only file parts, so two operations for the same part but with different methods or
     * URIs compare as equal.
     */
    @Override
    public int compareTo(HttpOperation o) { return this.filePartInfo.compareTo(o.filePartInfo); }
}
