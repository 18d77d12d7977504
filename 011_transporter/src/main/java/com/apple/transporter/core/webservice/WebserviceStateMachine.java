/*
 * Hooks that adjust a request before sending and update state from its response.
 */
package com.apple.transporter.core.webservice;

public interface WebserviceStateMachine<RequestType,ResponseType> {
	void preprocessRequest(AbstractWebServiceMethod<RequestType,?> method);
	<T> void updateStateWithResponse(ResponseType results, T responseHelper);
}
