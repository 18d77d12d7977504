/*
 * Writes a value to a request output stream for sending.
 */
package com.apple.transporter.core.webservice;

import java.io.IOException;
import java.io.OutputStream;

public interface WebServiceSerializer {
    void writeValueToStream(Object results, OutputStream requestOutputStream) throws IOException, WebServiceException;
}
