/*
 * Turns a logical endpoint into the concrete URI to call.
 */
package com.apple.transporter.core.webservice;

import java.net.URI;

public interface WebServiceEndpointResolver {
    URI resolve(WebServiceEndpoint endpointToResolve);
}
