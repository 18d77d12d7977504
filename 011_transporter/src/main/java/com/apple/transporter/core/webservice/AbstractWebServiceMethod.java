/*
 * Base for one web-service call. It holds the endpoint, operation name, request object and
 * expected result class given at construction, and hands them back unchanged through the
 * WebServiceMethod getters. Subclasses pin the endpoint, and getResultFromResponse turns a decoded
 * response into the result type.
 */
package com.apple.transporter.core.webservice;

import java.util.Map;

public abstract class AbstractWebServiceMethod<RequestType, ResultType> implements WebServiceMethod<RequestType, ResultType> {
    private final WebServiceEndpoint endpoint;
    private final String operationName;
    private final RequestType request;
    private final Class<ResultType> resultClass;

    public AbstractWebServiceMethod(WebServiceEndpoint endpoint, String operationName, RequestType request, Class<ResultType> resultClass) {
        this.endpoint = endpoint;
        this.operationName = operationName;
        this.request = request;
        this.resultClass = resultClass;
    }

    @Override
    public int numberOfRetries() {
        // Fixed default of 3 retries; a subclass overrides this method to change the count for its
        // operation.
        return 3;
    }

    @Override
    public WebServiceEndpoint getEndpoint() {
        return this.endpoint;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    @Deprecated
    public Map<String, Object> getArgs() {
        // Always throws, so the call's payload can only be reached through getRequest.
        throw new UnsupportedOperationException("Deprecated method");
    }

    @Override
    public RequestType getRequest() {
        return request;
    }

    @Override
    public Class<ResultType> getResultClass() {
        return resultClass;
    }

    @Override
    public ResultType getResultFromResponse(Object results) {
        // Class.cast throws ClassCastException when results is not a ResultType, while null passes
        // through as null.
        return resultClass.cast(results);
    }
}
