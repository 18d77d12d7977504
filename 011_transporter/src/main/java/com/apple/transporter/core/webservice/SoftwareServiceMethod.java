/*
 * Base for calls on WebServiceEndpoint.Software; subclasses supply only the operation name,
 * request and result class.
 */
package com.apple.transporter.core.webservice;

public abstract class SoftwareServiceMethod<RequestType, ResultType> extends AbstractWebServiceMethod<RequestType, ResultType> {


    public SoftwareServiceMethod(String operationName, RequestType request, Class<ResultType> resultClass) {
        super(WebServiceEndpoint.Software, operationName, request, resultClass);
    }
}
