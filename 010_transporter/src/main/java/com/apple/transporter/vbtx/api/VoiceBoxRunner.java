/*
 * Runner for VoiceBoxMessage commands that adds asynchronous downloads, each yielding the request
 * with its response.
 */
package com.apple.transporter.vbtx.api;

import com.apple.transporter.core.util.Pair;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;

public interface VoiceBoxRunner extends VbtxRunner<VoiceBoxMessage> {
    Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>> download(@Nonnull VbtxDownloadRequest request);

    boolean hasDownloadsRemaining();
}
