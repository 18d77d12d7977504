/*
 * Stamps outgoing JSON-RPC requests with locale, correlation-key, version, method and transport
 * headers, and learns new transport headers from successful responses. The transport map sits in a
 * static AtomicReference shared by all instances; it is seeded from the TxHeaders value that
 * SysProps decodes, or with a one-entry default, and a qualifying response replaces it whole.
 * Requests get the supplier headers first and the transport map last, so a transport header of the
 * same name overrides a supplier's value.
 */
package com.apple.transporter.core.webservice.headers;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.UncheckedConversion;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.json.simple.parser.ParseException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
		scope = ServiceScope.SINGLETON,
		property = {"interceptor.name=TxHttpHeaderInterceptor"} )
public class TxHttpHeaderInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

	private static final Object lock = new Object();

	private static final AtomicReference<TxHttpHeaderInterceptor> SHARED_INSTANCE = new AtomicReference<>();
	// Every write stores a freshly built map and none is changed afterwards, so a request sees one
	// whole map.
	private static final AtomicReference<Map<String, String>> TRANSPORT_HEADERS = new AtomicReference<>();

	@Reference(target = "(header.name=Accept-Language)")
	private HttpHeaderSupplier acceptLanguageHeaderSupplier;

	@Reference(target = "(header.name=x-tx-correlation-key)")
	private HttpHeaderSupplier correlationKeySupplier;

	@Reference(target = "(header.name=x-tx-version)")
	private HttpHeaderSupplier versionNumberSupplier;

	// Only the first instance seeds the map; later ones keep what it holds, including headers
	// learned from responses.
	public TxHttpHeaderInterceptor() {
		if (null == TRANSPORT_HEADERS.get()) {
			initializeHeaders();
		}
	}

	@Activate
	private void activate() {
		SHARED_INSTANCE.set(this);
	}

	private void initializeHeaders() {
		try {
			// Only a decoded map is used; another value or a parse failure leaves the reference
			// unset so the default below applies, while a map whose values are all null sets an
			// empty map and suppresses the default.
			Optional<Object> optTxHeaders = SysProps.decodedBase64JsonValueForKey("TxHeaders");
			if (optTxHeaders.isPresent()) {
				Object obj = optTxHeaders.get();
				if (obj instanceof Map) {
					Map<?, ?> txHeaders = (Map<?, ?>) obj;
					reMapEntries((Map<String, Object>) txHeaders);
				}
			}
		} catch (IOException | ParseException ex) {
			Logger.warn("Could not parse TxHeaders. Using default values.", ex);
		}

		// Fall back to the default headers when none were configured
		if (null == TRANSPORT_HEADERS.get()) {
			HashMap<String, String> txHeadersMap = new HashMap<>();
			txHeadersMap.put("x-tx-jenga", "true");
			TRANSPORT_HEADERS.set(txHeadersMap);
		}
	}

	// Adds the x-tx- prefix to keys lacking it, case-insensitively, and stringifies values: {Foo:
	// 1, X-TX-Bar: "a", Baz: null} becomes {x-tx-Foo: "1", X-TX-Bar: "a"}. Null input keeps the
	// current map; empty input clears it.
	private void reMapEntries(Map<String, Object> txHeaders) {
		if (null == txHeaders) {
			return;
		}
		String prefix = "x-tx-";
		Map<String, String> txHeadersMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : txHeaders.entrySet()) {
			String key = entry.getKey();
			if (!key.toLowerCase().startsWith(prefix)) {
				key = prefix.concat(key);
			}
			if (null != entry.getValue()) {
				txHeadersMap.put(key, entry.getValue().toString());
			}
		}
		TRANSPORT_HEADERS.set(txHeadersMap);
	}

	@Override
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);

		acceptLanguageHeaderSupplier.apply(request);

		// Only the correlation key's value is also logged.
		correlationKeySupplier.apply(request).ifPresent(x -> Logger.info("iTMSTransporter Correlation Key: " + x));

		versionNumberSupplier.apply(request);

		// Method
		String operationName = clientContext.getRPC2OperationName();
		if (StringUtil.stringIsNotNullAndNotEmpty(operationName)) {
			request.setHeader("x-tx-method", operationName);
		}

		// Headers
		TRANSPORT_HEADERS.get().forEach(request::setHeader);
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Non-200 responses never change the transport headers.
		if (response.getStatusLine().getStatusCode() != 200) {
			return;
		}

		JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);

		// Response object
		JsonRpc2Response<?> rpcResponse = clientContext.getRPC2ResponseObject();
		// A typed response object takes precedence: the raw map is then never consulted, even if
		// the result is not a successful BaseResults.
		if (null != rpcResponse) {
			Object result = rpcResponse.getResult();
			BaseResults results;
			if (result instanceof BaseResults && (results = (BaseResults) result).didSucceed()) {
				reMapEntries(results.getTxHeaders());
			}
			return;
		}

		// Raw map
		Map<String, ?> mapResponse = clientContext.getRPC2ResultMap();
		// Unlike the typed path, no success check applies; only a TxHeaders entry that is itself a
		// map is used.
		if (null != mapResponse) {
			Object txHeaders = mapResponse.get("TxHeaders");
			if (txHeaders instanceof Map<?, ?>) {
				reMapEntries(UncheckedConversion.castAsObjectMap((Map) txHeaders));
			}
		}
	}

	/**
	 * @deprecated Use DS or get a direct reference to the Supplier
	 */
	@Deprecated
	public static TxHttpHeaderInterceptor sharedInstance() {
		// Makes concurrent first callers agree on one instance; a later activate still replaces
		// it.
		synchronized (lock) {
			if (null == SHARED_INSTANCE.get()) {
				SHARED_INSTANCE.set(new TxHttpHeaderInterceptor());
			}
		}
		return SHARED_INSTANCE.get();
	}
}
