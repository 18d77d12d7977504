/*
 * Checks each HTTP response and, for a 200 or 204 status, parses its body as a JSON-RPC 2.0
 * response and stores it in the JsonRpc2HttpContext. The result class comes from the service
 * method kept in the context, so that attribute must be present before the response arrives.
 * Statuses 429 and 500 to 599 return without parsing. Any other status throws WebServiceException.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import com.apple.transporter.core.webservice.WebServiceException;
import com.apple.transporter.core.webservice.WebServiceMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class JsonRpc2HttpResponseInterceptor implements HttpResponseInterceptor {
	private final RetryableHttpStatusLinePredicate retryPredicate = new RetryableHttpStatusLinePredicate();

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		StatusLine statusLine = response.getStatusLine();
		if (HttpStatus.SC_OK != statusLine.getStatusCode() && HttpStatus.SC_NO_CONTENT != statusLine.getStatusCode()) {
			if (retryPredicate.test(statusLine)) {
				return;
			}
			throw new WebServiceException(String.format("Unknown respsonse code %d (%s)"
					, statusLine.getStatusCode()
					, statusLine.getReasonPhrase()
			));
		}

		// The response entity is read completely here and consumed afterwards,
		// so the parsed JsonRPC 2.0 response is available in the context.
		HttpEntity responseEntity = null;
		try {
			responseEntity = response.getEntity();
			// A missing entity counts as zero length, so nothing is parsed. An unknown length of
			// -1 is not zero, so the body is still read.
			int contentLength = null == responseEntity ? 0 : (int) responseEntity.getContentLength();
			Optional<InputStream> inputStream;
			if (0 == contentLength) {
				inputStream = Optional.empty();
			} else if (responseEntity.isStreaming()) {
				inputStream = Optional.of(responseEntity.getContent());
			} else {
				// Non-streaming entities are copied into memory and handed to the codec as a fresh
				// stream.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(contentLength);
				responseEntity.writeTo(bos);
				inputStream = Optional.of(new ByteArrayInputStream(bos.toByteArray()));
			}

			if (inputStream.isPresent()) {
				JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(context);
				WebServiceMethod<?, ?> serviceMethod = rpc2Context.getRPC2ServiceMethod();
				JsonRpc2Codec codec = new JsonRpc2Codec();

				// Save the response object.
				JsonRpc2Response<?> jsonResponse = codec.readValueOfTypeFromStream(serviceMethod.getResultClass(), inputStream.get());
				rpc2Context.setRPC2ResponseObject(jsonResponse);
			}
		} finally {
			if (null != responseEntity) {
				// Runs whether or not parsing succeeded, draining the entity so its stream is
				// released.
				EntityUtils.consume(responseEntity);
			}
		}
	}

}
