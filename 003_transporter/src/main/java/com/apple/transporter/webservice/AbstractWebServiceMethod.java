/*
 * Stores the endpoint and operation name that every web-service method exposes, leaving request
 * building and response handling to subclasses.
 */
package com.apple.transporter.webservice;

import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.WebServiceMethod;

public abstract class AbstractWebServiceMethod<RequestType, ResultType> implements WebServiceMethod<RequestType, ResultType> {
    // Private Instance Variables

    private final WebServiceEndpoint endpoint;
    private final String operationName;

    // Public Inherited Methods

    @Override
    public WebServiceEndpoint getEndpoint() { return this.endpoint; }

    @Override
    public String getOperationName() { return this.operationName; }

    // Constructor

    public AbstractWebServiceMethod(final WebServiceEndpoint endpoint, final String operationName) {
        // Both fields are final and set once here without checks, so the getters return whatever
        // was passed, null included.
        this.endpoint = endpoint;
        this.operationName = operationName;
    }
}
