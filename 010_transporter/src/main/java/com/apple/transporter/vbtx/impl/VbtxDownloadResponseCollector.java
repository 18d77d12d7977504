/*
 * Gathers download outcomes into a map from vendor id to a set of (destination file path, success
 * flag) pairs, and holds one recorded exception beside it. Both are read back through the
 * DownloadResults queries. Every method is synchronized on the instance, so results and errors can
 * be added from one thread while another thread reads them.
 */
package com.apple.transporter.vbtx.impl;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

public class VbtxDownloadResponseCollector implements DownloadResults {

    /**
     * Holds only the latest failure, because each setException call replaces the one before it.
     * Null means no failure was recorded.
     */
    private Exception exception;
    /**
     * Keyed by vendor id rather than request id, so results from several requests for the same
     * vendor merge into one set.
     */
    private final Map<String, Set<Pair<Path, Boolean>>> responseMap = new HashMap<>();

    @Override
    @Nonnull
    public synchronized Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    public synchronized void setException(@Nonnull Exception exception) {
        this.exception = ParamCheck.requireNonNull(exception, "exception");
    }

    @Override
    @Nonnull
    public synchronized Set<String> requestIdentifiers() {
        // The returned view is backed by the map, so vendors added by later collect calls appear
        // in it.
        return this.responseMap.keySet();
    }

    @Override
    @Nonnull
    public synchronized Optional<Set<Pair<Path, Boolean>>> downloadedFilesForId(@Nonnull String identifier) {
        ParamCheck.requireNonNull(identifier, "identifier");
        final var value = this.responseMap.get(identifier);
        return Optional.ofNullable(value);
    }

    public synchronized void collectDownloadResult(@Nonnull VbtxDownloadRequest request,
                                                   @Nonnull VbtxDownloadResponse response,
                                                   @Nonnull String vendorId) {
        ParamCheck.requireNonNull(request, "request");
        ParamCheck.requireNonNull(response, "response");
        ParamCheck.requireNonNull(vendorId, "vendorId");

        // A null download list or status list counts as empty. A response with no statuses then
        // adds nothing and leaves the vendor out of the map.
        final var downloads = Optional.ofNullable(request.downloads).orElse(List.of());
        final var fileStatuses = Optional.ofNullable(response.fileStatuses).orElse(List.of());
        final var destPath = Path.of(request.rootPath);
        // Each requested file is matched to a status with the same id, and a download with no
        // matching status is skipped. For example, downloads a and b with a status only for b
        // produce a single pair, for b.
        for( var download : downloads ) {
            for( var status : fileStatuses ) {
                if( status.id.equals(download.id) ) {
                    // The recorded path is the request's root path joined with the file name; root
                    // /out and file x.mov give /out/x.mov.
                    final var filePath = destPath.resolve(download.fileName);
                    final var wasOk = status.isOk();
                    final var pair = Pair.of(filePath, wasOk);
                    // compute creates the vendor's set on first use and adds to the existing set
                    // afterwards.
                    this.responseMap.compute(vendorId, (key, set) -> {
                        if( null == set ) {
                            final var hashSet = new HashSet<Pair<Path, Boolean>>();
                            hashSet.add(pair);
                            return hashSet;
                        }
                        set.add(pair);
                        return set;
                    });
                    // Stops at the first matching status, so repeated status ids for one download
                    // do not add a second entry.
                    break;
                }
            }
        }
    }
}
