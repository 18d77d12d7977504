/*
 * Base for calls on WebServiceEndpoint.ITunesProducer; subclasses supply only the operation name,
 * request and result class.
 */
package com.apple.transporter.core.webservice;

public abstract class ItunesProducerServiceMethod<RequestType, ResultType> extends AbstractWebServiceMethod<RequestType, ResultType> {

    public ItunesProducerServiceMethod(String operationName, RequestType request, Class<ResultType> resultClass) {
        super(WebServiceEndpoint.ITunesProducer, operationName, request, resultClass);
    }
}
