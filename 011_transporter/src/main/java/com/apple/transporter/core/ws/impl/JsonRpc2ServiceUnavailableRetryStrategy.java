package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2RetryableWebServiceMethodPredicate;
import com.apple.transporter.core.ws.jsonrpc2.RetryableHttpStatusLinePredicate;

import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * This is the Service Unavailable Retry Strategy for the JSON RPC2 web services.
 *
 */
public class JsonRpc2ServiceUnavailableRetryStrategy implements ServiceUnavailableRetryStrategy {

	/**
	 * The maximum number of executions that may be retried.
	 */
	private static final int	MAX_RETRIES = 3;

	private final Duration defaultRetryInterval;
	private final Duration maxRetryInterval;

	/**
	 * The last retry interval, kept separately for each thread.
	 */
	private final ThreadLocal<Long> lastRetryIntervalMillis = ThreadLocal.withInitial(() -> 0L);

	/**
	 * This is the Predicate that decides, based on the HttpStatusLine value if we should retry.
	 */
	private final Predicate<StatusLine> retryPredicate = new RetryableHttpStatusLinePredicate();

	/**
	 * We have a list of methods that will be predicated upon.
	 */
	private final Predicate<String> retryMethodsPredicate = new JsonRpc2RetryableWebServiceMethodPredicate();

	/**
	 * Create the Retry Strategy with the default and maximum wait times.
	 * @param defaultRetryInterval The default amount of time to use if the HttpResponse doesn't have a 'Retry-After'.
	 * @param maxRetryInterval The maximum amount of time that we will wait.
	 */
	public JsonRpc2ServiceUnavailableRetryStrategy(
			@Nonnull Duration defaultRetryInterval, @Nonnull Duration maxRetryInterval) {
		this.defaultRetryInterval = Args.notNull(defaultRetryInterval, "defaultRetryInterval");
		this.maxRetryInterval = Args.notNull(maxRetryInterval, "maxRetryInterval");
	}

	@Override
	public boolean retryRequest(HttpResponse response, int executionCount, HttpContext httpContext) {
		JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(httpContext);
		rpc2Context.setExecutionCount(executionCount);
		// With MAX_RETRIES 3, the fourth execution is not retried and the context is marked as
		// exceeded.
		if (executionCount > MAX_RETRIES) {
			rpc2Context.setRetry(false);
			rpc2Context.setMaxRetriesExceeded(true);
			return false;
		}
		/*
		 * Since we're going to just retry over the same URL that we are sending the message to
		 * we need to have a list of the operations we are willing to retry.
		 */
		if (retryPredicate.test(response.getStatusLine()) && retryMethodsPredicate.test(rpc2Context.getRPC2OperationName())) {
			rpc2Context.setRetry(true);
			// The server's Retry-After wins over the default, but is capped; for example
			// Retry-After 120 with a 60 second cap waits 60 seconds.
			Duration retryAfterInterval
				= min(maxRetryInterval, getRetryAfter(response).orElse(defaultRetryInterval));
			// Stored per thread so getRetryInterval reports the wait chosen for this thread's
			// request.
			setLastRetryInterval(retryAfterInterval.toMillis());
			Logger.warn("Web Service request failed with a status of: " + response.getStatusLine() + ", will retry in " + retryAfterInterval.getSeconds() + " seconds.");
			Optional.ofNullable(response.getFirstHeader("x-apple-jingle-correlation-key")).ifPresent((hdr) -> Logger.warn("  " + hdr.toString()));
			Optional.ofNullable(response.getFirstHeader("x-apple-request-uuid")).ifPresent((hdr) -> Logger.warn("  " + hdr.toString()));
			return true;
		}
		return false;
	}

	@Nonnull
	private Optional<Duration> getRetryAfter(@Nonnull HttpResponse response) {
		try {
			// Only the first element of the last Retry-After header is used, read as whole
			// seconds; a date form fails to parse and falls back to the default.
			return Optional.ofNullable(response.getLastHeader("retry-after"))
						.map(Header::getElements)
						.map(Arrays::stream)
						.flatMap(Stream::findFirst)
						.map(HeaderElement::getName)
						.map(Long::parseLong)
						.map(Duration::ofSeconds);
		}
		catch (NumberFormatException nfe) {
			// Reached only when the header exists, since parsing failed on its value.
			Logger.warn("Bad Retry-After header received from the server: " + response.getLastHeader("retry-after").getValue() + ". Using default value.");
			return Optional.empty();
		}
	}

	/**
	 * Sets the last retry interval value for the current thread.
	 * @param millis The long value
	 */
	private void setLastRetryInterval(long millis) {
		lastRetryIntervalMillis.set(millis);
	}

	/**
	 * Gets the last retry interval set in the current thread.
	 * @return The last retry interval. May be 0 if no values have been set.
	 */
	public long getRetryInterval() {
		// Returns 0 on a thread that never scheduled a retry.
		return lastRetryIntervalMillis.get().longValue();
	}

	@Nonnull
	private static Duration min(@Nonnull Duration left, @Nonnull Duration right) {
		// On a tie the left argument is returned.
		return (left.compareTo(right) <= 0) ? left : right;
	}

}
