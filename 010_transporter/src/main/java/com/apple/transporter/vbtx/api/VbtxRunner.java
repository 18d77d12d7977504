/*
 * Runner that takes commands of type M through send, reports whether it has stopped, and hands
 * captured command and response text to consumers.
 */
package com.apple.transporter.vbtx.api;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public interface VbtxRunner<M> {
    void setCommandCaptureProcessor(Consumer<String> commandCaptureProcessor);

    void setResponseCaptureProcessor(Consumer<String> responseCaptureProcessor);

    Future<Void> start();

    boolean send(M command)
            throws IOException;

    boolean isStopped();
}
