/*
 * Reads a value of the requested class from a response stream.
 */
package com.apple.transporter.core.webservice;

import java.io.IOException;
import java.io.InputStream;

public interface WebServiceDeserializer {
    <T> Object readValueOfTypeFromStream(Class<T> valueClass, InputStream requestInputStream) throws IOException, WebServiceException;

}
