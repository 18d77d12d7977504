package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2RetryableWebServiceMethodPredicate;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class JsonRpc2HttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

	private Predicate<String> methodRetryPredicate = new JsonRpc2RetryableWebServiceMethodPredicate();

	/**
	 * This is the constructor which is used to customize the behavior of
	 * the default retry handler.
	 */
	public JsonRpc2HttpRequestRetryHandler() {
		// Allows up to 3 retries and also retries requests whose body was already sent.
		super(3, true);
	}

	/**
	 * A request is handled as idempotent when its web service method
	 * may be retried.
	 */
	@Override
	protected boolean handleAsIdempotent(HttpRequest request) {
		// A request without the method header gets a placeholder name, which the predicate then
		// decides on.
		String method
				= Optional.ofNullable(request.getFirstHeader("x-tx-method"))
						.map((hdr) -> hdr.getValue())
						.orElse("ZZZ-NOT-FOUND-ZZZ");
		return methodRetryPredicate.test(method);
	}

	/**
	 * Records the attempt on the context and retries only when the default
	 * handler agrees and the web service method may be retried.
	 * @param iox The exception that occurred.
	 * @param executionCount The number of times the request has been executed.
	 * @param context The HTTP context.
	 * @return True if the request should be retried.
	 */
	@Override
	public boolean retryRequest(IOException iox, int executionCount, HttpContext context) {
		JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(context);
		// The count is recorded even when no retry follows.
		rpc2Context.setExecutionCount(executionCount);
		boolean willRetry = super.retryRequest(iox, executionCount, context);
		// Both the default handler and the method predicate must agree; otherwise the exception is
		// stored on the context as the failure.
		if (willRetry && methodRetryPredicate.test(rpc2Context.getRPC2OperationName())) {
			rpc2Context.setRetry(willRetry);
			Logger.warn("Web Service request failed with an exception: "
							+ iox.getClass().getName()
							+ ", msg: " + iox.getMessage()
							+ ". Will retry the request.");
			return true;
		}
		rpc2Context.setRetry(false);
		rpc2Context.setFailure(iox);
		return false;
	}

}
