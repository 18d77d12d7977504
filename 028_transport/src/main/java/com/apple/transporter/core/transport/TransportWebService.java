/*
 * Interface for a web service that authenticates for transport discovery and attaches session
 * headers to Apache HttpClient requests.
 */
package com.apple.transporter.core.transport;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public interface TransportWebService {

    Map<String, Object> authenticateForTransportDiscovery();

    boolean hasSession();

    String sessionId();

    void addSessionHeaders(HttpRequestBase request);
}
