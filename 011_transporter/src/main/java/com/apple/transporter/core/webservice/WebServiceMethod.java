/*
 * Describes one web-service call: endpoint and operation, request object, retry count, and
 * conversion of a decoded response into the result type. Authentication parameters are required
 * unless an implementation overrides the default.
 */
package com.apple.transporter.core.webservice;

import java.util.Map;

public interface WebServiceMethod<RequestType, ResultType> {
    WebServiceEndpoint getEndpoint();
    String getOperationName();
    @Deprecated
    default Map<String, Object> getArgs() {throw new UnsupportedOperationException("getArgs is no longer supported");};
    int numberOfRetries();
    RequestType getRequest();
    Class<ResultType> getResultClass();
    ResultType getResultFromResponse(Object results);
    default boolean requiresAuthenticationParameters() { return true; }
}
