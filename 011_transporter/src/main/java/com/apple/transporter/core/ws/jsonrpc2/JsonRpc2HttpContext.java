package com.apple.transporter.core.ws.jsonrpc2;

import com.apple.transporter.core.auth.SessionAuthenticationInformation;
import com.apple.transporter.core.util.UncheckedConversion;
import com.apple.transporter.core.webservice.WebServiceMethod;
import com.apple.transporter.core.ws.dto.results.BaseResults;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * Keeps JsonRPC 2.0 request and response state as HttpContext attributes so interceptors can reach
 * it through this typed view.
 */
public class JsonRpc2HttpContext extends HttpClientContext {
	private static final String IS_RETRY = "JsonRpc2HttpContext.isRetry";
	private static final String MAX_RETRIES_EXCEEDED = "JsonRpc2HttpContext.maxRetriesExceeded";
	private static final String EXECUTION_COUNT = "JsonRpc2HttpContext.executionCount";
	
	private static final String FAILURE_EXCEPTION = "JsonRpc2HttpContext.failureException";
	
	private static final String DID_FAIL_OVER = "JsonRpc2HttpContext.didFailOver";
	
	/**
	 * Creates a new JsonRPC2 HTTP context with the attributes prepopulated.
	 * @param id The identifier for the JsonRPC 2.0 request
	 * @param operationName The JsonRPC 2.0 operation method name
	 * @param serviceMethod The JsonRPC operation associated with the context
	 * @return A new instance of the JsonRPC2 context.
	 * @exception IllegalArgumentException Thrown when {@code id} or {@code operationName} is {@code null}
	 */
	@Nonnull
	public static JsonRpc2HttpContext create(@Nonnull String id, @Nonnull String operationName, @Nullable WebServiceMethod<?, ?> serviceMethod) {
		Args.notNull(id, "id");
		Args.notNull(operationName, "operationName");
		JsonRpc2HttpContext context = new JsonRpc2HttpContext();
		// Attribute keys are plain strings; other code reading these attributes must use the same
		// names.
		context.setAttribute("id", id);
		context.setAttribute("JSON_RPC2_OPERATION_NAME", operationName);
		if (null != serviceMethod) {
			context.setAttribute("JSON_RPC2_SERVICE_METHOD", serviceMethod);
		}
		// Retry flag and execution count start at false and 0 for each new context.
		context.setRetry(false);
		context.setExecutionCount(0);
		return context;
	}

	/**
	 * Creates a new JsonRPC2 HTTP context with the attributes prepopulated.
	 * <p>Creating the JsonRPC2 context with the attributes prepopulated allows
	 * other {@code HttpRequestInterceptor} instances access to the JsonRPC2
	 * identifiers and the operation name.</p>
	 * <p>The JsonRPC2 HTTP context created with this method will have a {@code null}
	 * value for the services method. This will mean the JsonRPC2 HTTP response
	 * interceptor will be unable to properly parse the response.</p>
	 * <p>The {@code HttpClient} built with this context, must take extra precautions
	 * to ensure the {@link WebServiceMethod} can be retrieved from the context before
	 * any response is received. One option is to write a {@code HttpResponseInterceptor}
	 * that executes <em>before</em> the {@link JsonRpc2HttpResponseInterceptor} is invoked.</p>
	 * @param id Identifier for a JsonRPC 2.0 request
	 * @param operationName The JsonRPC 2.0 method name
	 * @return The new instance of the JsonRPC2 HTTP context
	 * @exception IllegalArgumentException Thrown when {@code id} or {@code operationName} is {@code null}
	 */
	public static JsonRpc2HttpContext create(@Nonnull String id, @Nonnull String operationName) {
		return create(id, operationName, null);
	}
	
	/**
	 * Adapts an existing {@code HttpContext} to a {@code JsonRpc2HttpContext}
	 * @param context The context to adapt
	 * @return The context itself when it already is a JsonRPC2 HTTP context, otherwise
	 * a new JsonRPC2 HTTP context adapting the existing HTTP context.
	 */
	@Nonnull
	public static JsonRpc2HttpContext adapt(@Nonnull HttpContext context) {
		if (context instanceof JsonRpc2HttpContext) {
			return (JsonRpc2HttpContext) context;
		}
		// A wrapped context delegates reads of missing attributes to its parent, while attributes
		// set through the wrapper are stored in the wrapper.
		return new JsonRpc2HttpContext(context);
	}
	
	/**
	 * For use by the {@code create} methods only.
	 * */
	private JsonRpc2HttpContext() {
		super();
	}

	/**
	 * Constructs a new instance of the JSONRPC2 context that is an adapter over another
	 * instance of the {@code HttpContext}, as per the parent interface pattern, the
	 * parent may be an instance of a {@code JsonRpc2HttpContext} or the base
	 * {@code HttpContext} implementation.
	 * @param parentContext An existing HTTP context to be the parent.
	 */
	private JsonRpc2HttpContext(@Nonnull HttpContext parentContext) {
		super(parentContext);
	}

	/**
	 * Gets the JsonRPC 2.0 identifier for the HTTP context.
	 * @return The JsonRPC 2.0 identifier
	 */
	@Nonnull
	public String getRPC2Id() {
		return getAttribute("id", String.class);
	}
	
	/**
	 * Gets the JsonRpC 2.0 operation name for the HTTP context.
	 * @return The JsonRPC 2.0 operation name
	 */
	@Nonnull
	public String getRPC2OperationName() {
		return getAttribute("JSON_RPC2_OPERATION_NAME", String.class);
	}

	/**
	 * Gets a reference to the JsonRPC service method handler for this context.
	 * @return The JsonRPC service method handler
	 */
	@Nonnull
	public WebServiceMethod<?, ?> getRPC2ServiceMethod() {
		// Returns null when the context was created without a service method, although it is
		// marked non-null.
		return getAttribute("JSON_RPC2_SERVICE_METHOD", WebServiceMethod.class);
	}

	/**
	 * Gets an object containing all the JsonRPC response fields, mapped to their
	 * corresponding Java object. {@code null} is returned if the response has
	 * not been processed.
	 * @return The JsonRpcResponse or {@code null}
	 */
	@Nullable
	public JsonRpc2Response<?> getRPC2ResponseObject() {
		return getAttribute("JSON_RPC2_RESPONSE_OBJECT", JsonRpc2Response.class);
	}
	
	/**
	 * Sets the value of the response object.
	 * @param value The response object
	 */
	public void setRPC2ResponseObject(JsonRpc2Response<?> value) {
		setAttribute("JSON_RPC2_RESPONSE_OBJECT", value);
	}
	
	/**
	 * Gets a map containing the top level JSON response. The map will not
	 * contain any results above or below the top level results.
	 * @return The response map or {@code null} when the response has not
	 * yet been processed.
	 */
	@Nullable
	public Map<String, Object> getRPC2ResponseMap() {
		return UncheckedConversion.castAsObjectMap(getAttribute("JSON_RPC2_RESPONSE_MAP", Map.class));
	}
	
	/**
	 * Sets the value of the top level response map
	 * @param value The new value of the top level response map
	 */
	public void setRPC2ResponseMap(Map<String, Object> value) {
		setAttribute("JSON_RPC2_RESPONSE_MAP", value);
	}
	
	/**
	 * Gets the internal {@code "result"} field of the JSON response to which the
	 * JsonRPC 2.0 response fields were mapped in the response. {@code null} will
	 * be returned if the response has not been processed.
	 * @return The map of the associated with the "result" field in the response
	 * or {@code null}.
	 */
	@Nullable
	public Map<String, Object> getRPC2ResultMap() {
		return UncheckedConversion.castAsObjectMap(getAttribute("JSON_RPC2_RESULT_MAP", Map.class));
	}
	
	/**
	 * Sets the value of the result map
	 * @param value The new value of the result map.
	 */
	public void setRPC2ResultMap(Map<String, Object> value) {
		setAttribute("JSON_RPC2_RESULT_MAP", value);
	}
	
	/**
	 * Digest of the request body, stored only when the session is authenticated.
	 */
	public @Nullable byte[] getSessionAuthChecksum() {
		return (byte[]) getAttribute("checksum", byte[].class);
	}
	
	public void setSessionAuthChecksum(byte[] value) {
		setAttribute("checksum", value);
	}
	
	@Nonnull
	public Boolean isRetry() {
		// A missing attribute reads as false, so a context that was never marked is not a retry.
		return Optional.ofNullable(getAttributeAsBoolean(IS_RETRY))
			.orElse(Boolean.FALSE);
	}
	
	public void setRetry(boolean value) {
		setAttribute(IS_RETRY, value);
	}

	@Nonnull
	public Boolean maxRetriesExceeded() {
		return Optional.ofNullable(getAttributeAsBoolean(MAX_RETRIES_EXCEEDED))
			.orElse(Boolean.FALSE);
	}
	
	public void setMaxRetriesExceeded(boolean value) {
		setAttribute(MAX_RETRIES_EXCEEDED, value);
	}
	
	@Nonnull
	public Integer getExecutionCount() {
		// A missing count reads as 0.
		return Optional.ofNullable(getAttributeAsInteger(EXECUTION_COUNT))
				.orElse(0);
	}
	
	public void setExecutionCount(int value) {
		setAttribute(EXECUTION_COUNT, value);
	}
	
	@Nonnull
	public boolean didFailOver() {
		return Optional.ofNullable(getAttributeAsBoolean(DID_FAIL_OVER))
				.orElse(false);
	}
	
	/**
	 * Marking a failover also rewrites the result map to ask the client to restart and to report
	 * failure, creating the map if none has been stored.
	 */
	public void setDidFailOver(boolean value) {
		setAttribute(DID_FAIL_OVER, value);
		if (value) {
			Map<String, Object> results = getRPC2ResultMap();
			if (null != results) {
				 results.put("$DataCenterFailover$", Boolean.TRUE);
				 results.put("RestartClient", Boolean.TRUE);
				 results.put("Success", Boolean.FALSE);
			} else {
				results = new HashMap<>();
				results.put("$DataCenterFailover$", Boolean.TRUE);
				results.put("RestartClient", Boolean.TRUE);
				results.put("Success", Boolean.FALSE);
				setRPC2ResultMap(results);
			}
			// A parsed result of type BaseResults is flagged for client restart as well.
			JsonRpc2Response<?> response = getRPC2ResponseObject();
			if (null != response) {
				Object result = response.getResult();
				if (result instanceof BaseResults) {
					BaseResults.setRestartClient((BaseResults)result);
				}
			}
		}
	}
	
	/**
	 * Gets an optional containing the failure recorded for this context with
	 * {@link #setFailure(Throwable)}.
	 * @return An optional containing the recorded failure or {@code Optional.empty()}
	 */
	public Optional<Throwable> getFailure() {
		return Optional.ofNullable(getAttribute(FAILURE_EXCEPTION, Throwable.class));
	}
	
	public void setFailure(Throwable value) {
		setAttribute(FAILURE_EXCEPTION, value);
	}
	
	public void setEntityAuthInfo(JsonRpc2HttpEntity entity, SessionAuthenticationInformation sessionAuthInfo) throws IOException {
		// No checksum is computed for unauthenticated sessions, so the checksum attribute stays
		// unset.
		if (sessionAuthInfo.isAuthenticated()) {
			try {
				byte[] checksum = entity.checksum(sessionAuthInfo.messageDigestMethod());
				setSessionAuthChecksum(checksum);
			} catch (NoSuchAlgorithmException nsax) {
				// An unknown digest algorithm name is rethrown unchecked.
				throw new RuntimeException(nsax);
			}
		}
	}
	
	@Nullable
	Integer getAttributeAsInteger(@Nonnull String attributeName) {
		Object o = getAttribute(attributeName);
		if (o instanceof Number) {
			return ((Number)o).intValue();
		} else if (o instanceof String) {
			// A non-numeric string throws NumberFormatException here.
			return Integer.parseInt((String) o);
		}
		return null;
	}
	
	@Nullable
	Boolean getAttributeAsBoolean(@Nonnull String attributeName) {
		Object value = getAttribute(attributeName);
		if (value instanceof Boolean) {
			// Booleans are taken as they are, numbers count as true only when equal to 1, strings
			// only when they equal "true" ignoring case, and anything else gives null.
			return (boolean) value;
		} else if (value instanceof Number) {
			return (1 == ((Number)value).intValue());
		} else if (value instanceof String) {
			return "true".equalsIgnoreCase((String)value);
		}
		return null;
	}
}
