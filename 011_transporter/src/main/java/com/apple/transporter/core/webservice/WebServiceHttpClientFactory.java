/*
 * Supplies the Apache HTTP client used for web-service requests.
 */
package com.apple.transporter.core.webservice;

import org.apache.http.impl.client.CloseableHttpClient;

public interface WebServiceHttpClientFactory {
    CloseableHttpClient get();
}
