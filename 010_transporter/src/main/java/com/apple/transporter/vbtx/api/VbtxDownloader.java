/*
 * Starts a download asynchronously; the future yields the request paired with its response.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.util.Pair;

import java.util.concurrent.Future;

public interface VbtxDownloader<Req, Resp> {
    Future<Pair<Req, Resp>> download(Req request);

    boolean hasDownloadsRemaining();
}
