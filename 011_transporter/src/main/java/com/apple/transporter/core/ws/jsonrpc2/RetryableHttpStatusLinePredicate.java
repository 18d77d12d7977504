package com.apple.transporter.core.ws.jsonrpc2;

import java.util.function.Predicate;

import org.apache.http.StatusLine;

public class RetryableHttpStatusLinePredicate implements Predicate<StatusLine> {

	@Override
	public boolean test(StatusLine line) {
		int statusCode = line.getStatusCode();
		// Retry only on HTTP_TOO_MANY_REQUESTS or on a Server Error
		if (429 == statusCode
				|| statusCode >= 500 && statusCode <= 599) {
			return true;
		}
		return false;
	}

}
