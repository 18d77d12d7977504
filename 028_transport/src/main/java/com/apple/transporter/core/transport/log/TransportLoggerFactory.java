/*
 * Builds a TransportLogger for a log directory; setting it up may throw IOException.
 */
package com.apple.transporter.core.transport.log;

import java.io.IOException;

public interface TransportLoggerFactory {

    public TransportLogger make(String logDir) throws IOException;

}
