/*
 * Base for calls on WebServiceEndpoint.EncodingHouse; subclasses supply only the operation name,
 * request and result class.
 */
package com.apple.transporter.core.webservice;

public abstract class EncodingHouseServiceMethod<RequestType, ResultType> extends AbstractWebServiceMethod<RequestType, ResultType> {
    public EncodingHouseServiceMethod(String operationName, RequestType request, Class<ResultType> resultClass) {
        super(WebServiceEndpoint.EncodingHouse, operationName, request, resultClass);
    }
}
