/*
 * Executes a described web-service call and returns its typed result.
 */
package com.apple.transporter.core.webservice;

public interface WebServiceMethodInvoker {
	<RequestType, ResultType> ResultType invoke(WebServiceMethod<RequestType, ResultType> method) throws WebServiceException;
}
