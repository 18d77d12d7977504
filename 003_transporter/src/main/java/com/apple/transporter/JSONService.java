package com.apple.transporter;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.auth.SessionAuthV2RequestInterceptor;
import com.apple.transporter.core.auth.SessionAuthV2ResponseInterceptor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.events.ErrorEvent;
import com.apple.transporter.core.log.events.ImmutableErrorEvent;
import com.apple.transporter.core.streaming.StreamingUtil;
import com.apple.transporter.core.util.MapUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.DataCentersResponseInterceptor;
import com.apple.transporter.core.webservice.JSONRPCEndpoint;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.headers.TxHttpHeaderInterceptor;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.operation.Diagnostic;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamingWebServiceKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Base class for JSON-RPC 2.0 over HTTP. This overrides the invoke
 * method to transcode between Java Map objects and JSON strings
 * (using json-simple), sends the request as an HTTP POST and
 * handles the error reporting.
 */
public class JSONService extends WebService {

    public static HttpResponseInterceptor SCTB = null;

	public static String APPLE_CORRELATION_KEY = "X-Apple-Jingle-Correlation-Key";

	private final CloseableHttpClient httpClient;
	
	private final CorrelationKey correlationKey;
	
	/*
	 * The Constructor
	 */
	public JSONService() {
		correlationKey = Application.getCorrelationKey();

		HttpClientBuilder clientBuilder = HttpClientBuilder.create()
			.useSystemProperties()
			.disableCookieManagement()
			.setRoutePlanner(dataCenterProvider.getRoutePlanner());
		
		// Optional socket read timeout
		Integer readTimeout = Integer.getInteger("com.apple.transporter.httpReadTimeout");
		// Zero is passed on, which Apache HttpClient treats as an infinite read timeout; negative
		// values keep the library default.
		if(readTimeout != null && readTimeout >= 0) {
		    SocketConfig socketConfig = SocketConfig
				    .custom()
				    .setSoTimeout(readTimeout)
				    .build();
		    clientBuilder.setDefaultSocketConfig(socketConfig);
		}
		
		// Retry handler
		clientBuilder.setRetryHandler(new JSONServiceRetryHandler());
		
		// User Agent - add the user agent
		String userAgent = System.getProperty("http.agent");
		if(null != userAgent && !userAgent.trim().isEmpty()) {
			clientBuilder.setUserAgent(userAgent);	
		}		
		
		/*
		 *       --- REQUEST INTERCEPTORS ---
		 */
		// Our Header interceptor needs to be first in the list
		TxHttpHeaderInterceptor txHttpHeaderInterceptor = TxHttpHeaderInterceptor.sharedInstance();
		// The same shared instance is also installed last among the response interceptors, so it
		// brackets every other interceptor on both sides of the exchange.
		clientBuilder.addInterceptorLast((HttpRequestInterceptor)txHttpHeaderInterceptor);

		// The authentication header interceptor
		clientBuilder.addInterceptorLast(getSessionAuthRequestInterceptor());
		
		// Smart client debugging
		clientBuilder.addInterceptorLast(getSmartClientRequestInterceptor());
		
		// Header debugging interceptors
		if(Boolean.getBoolean("debugHeaders") || Boolean.getBoolean("debugRequestHeaders")) {
			clientBuilder.addInterceptorLast(getHeaderDebugRequestInterceptor());
		}
		
		/* 
		 *       --- RESPONSE INTERCEPTORS ---
		 */
		if(Boolean.getBoolean("debugHeaders") || Boolean.getBoolean("debugResponseHeaders")) {
			clientBuilder.addInterceptorLast(getHeaderDebugResponseInterceptor());
		}
		
		// useful for debugging
		if(Boolean.getBoolean("debugDaiquiri") || SysProps.getString("daiquiriTarget").isPresent()) {
			clientBuilder.addInterceptorLast(getDaiquiriResponseInterceptor());	
		}
		
		// The JSON-RPC response interceptors
		clientBuilder.addInterceptorLast(getJsonRpcResponseInterceptor());
		clientBuilder.addInterceptorLast(getJsonRpcMapErrorReporter());

		// Header Check for session expiration
		clientBuilder.addInterceptorLast(getSessionAuthResponseInterceptor());

        // Optional SCTB interceptor, if one has been installed.
        if (null != SCTB) {
            clientBuilder.addInterceptorLast(SCTB);
        }

		// Data center
		clientBuilder.addInterceptorLast(getDataCentersResponseInterceptor());

		// The last http header interceptor
		clientBuilder.addInterceptorLast((HttpResponseInterceptor)txHttpHeaderInterceptor);
		
		// finally we build out our httpClient
		this.httpClient = clientBuilder.build();
	}

	/**
	 * @return An HttpRequestInterceptor, allows derived classes to install
	 *         a different interceptor.
	 */
	protected HttpRequestInterceptor getSessionAuthRequestInterceptor() {
		// the authentication header interceptor
		return new SessionAuthV2RequestInterceptor(authStateMachine);
	}

	protected HttpRequestInterceptor getSmartClientRequestInterceptor() {
		return new HttpRequestInterceptor() {
			
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				// Checked per request, so enabling the property at runtime, as the JSON-RPC
				// response interceptor does, takes effect on the next request.
				if(!Boolean.getBoolean("debugSmartClient")) {
					return;
				}
				
				JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);

				Header hostHeader = request.getFirstHeader("Host");
					
				if(null != hostHeader) {
					Logger.debug("SMART-CLIENT: Host HTTP header: " + hostHeader.getValue());
				} else {
					// Host header not found, using the target host which may not be a host name
					HttpHost targetHost = clientContext.getTargetHost();
					Logger.debug("SMART-CLIENT: Host HTTP header: " + targetHost.getHostName());
				}
			}
		};
	}
	
	protected HttpRequestInterceptor getHeaderDebugRequestInterceptor() {
		return new HttpRequestInterceptor() {
			
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				Logger.debug("HTTP Request Headers for: " + request.getRequestLine());
				Stream.of(request.getAllHeaders()).forEach(hdr -> Logger.debug("  " + hdr.toString()));
			}
		};
	}
	
	/**
	 * 
	 * @return The {@code HttpResponseInterceptor} to be installed for Session Authentication support.
	 */
	protected HttpResponseInterceptor getSessionAuthResponseInterceptor() {
		return new SessionAuthV2ResponseInterceptor(authStateMachine);
	}
	
	protected HttpResponseInterceptor getDataCentersResponseInterceptor() {
		return new DataCentersResponseInterceptor(dataCenterProvider);
	}
	
	protected  HttpResponseInterceptor getHeaderDebugResponseInterceptor() {
		return new HttpResponseInterceptor() {
	        @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				Logger.debug("HTTP Response Headers: ");
				Stream.of(response.getAllHeaders()).forEach(hdr -> Logger.debug("  " + hdr.toString()));
            }
		};
	}
	
	public HttpResponseInterceptor getDaiquiriResponseInterceptor() {
		return new HttpResponseInterceptor() {
	        @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				Stream.of(response.getAllHeaders())
								.filter(h -> h.getName().toLowerCase().startsWith("x-daiquiri-"))
								.forEach(h -> Logger.debug(h.toString()));
            }
		};
	}
	
	public HttpResponseInterceptor getJsonRpcResponseInterceptor() {
		return new HttpResponseInterceptor() {
	        @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(context);
				
				// Buffered, so the service-address test can still read the body after this.
				HttpEntity responseEntity = new BufferedHttpEntity(response.getEntity());
				response.setEntity(responseEntity);
				String responseString = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
				
				if(null != responseString && !responseString.isEmpty()) {
					// We save the response string in case we cannot
					// turn this response string into a Java Map type
					ContentType contentType = ContentType.get(responseEntity);
					if(contentType != null && ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType.getMimeType())) {
						try {
							@SuppressWarnings("unchecked")
							Map<String,Object> jsonResponse = (Map<String,Object>)JSONService.this.javaObjectFromJSONString(responseString);
							rpc2Context.setRPC2ResponseMap(jsonResponse);
							
							@SuppressWarnings("unchecked")
							Map<String,Object> result = (Map<String,Object>)jsonResponse.get("result");
							
							rpc2Context.setRPC2ResultMap(result);
							
							// Once the server sets this flag, the global system property is
							// switched on and stays on for every later request in the process.
							if(MapUtil.booleanValueForKey(result, "SmartClientLoggingEnabled") && 
								!Boolean.getBoolean("debugSmartClient")){
								Logger.debug("SMART-CLIENT: Activating smart client debugging.");
								System.setProperty("debugSmartClient", String.valueOf(true));
							}
						} catch(ParseException e) {
							throw new HttpException("Could not parse JSON response", e);
						} 
					} else {
						// Non-JSON bodies are kept as text so invoke can log them when no response
						// map exists.
						context.setAttribute("JSON_RPC2_RESPONSE_STRING", responseString);
					}
				}	else {
					// reset the string for safety
					context.setAttribute("JSON_RPC2_RESPONSE_STRING", responseString = "");
				}
            }
		};
	}
	
	public HttpResponseInterceptor getJsonRpcMapErrorReporter() {
		return new HttpResponseInterceptor() {
	        // These keys are read once, when the interceptor is created in the constructor, so
	        // later changes to the system properties do not affect this client.
	        final String successKey = System.getProperty("successKey");
	        final String errorCodeKey = System.getProperty("errorCodeKey");
	        final String errorMessageKey = System.getProperty("errorMessageKey");	        
	        final String errorHelpURLKey = System.getProperty("errorHelpURLKey");	        
	        
	        @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {

        		// Null when the header is absent, so the error events carry an empty jingle
        		// correlation key rather than failing.
        		Optional<String> jingleCorrelationKey = Optional.ofNullable(response.getFirstHeader(JSONService.APPLE_CORRELATION_KEY))
	        			.map(h -> h.getValue());
	        	
				JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(context);				
	        	Optional<Map<String,?>> rpc2Map = Optional.ofNullable(rpc2Context.getRPC2ResponseMap());				
	        			        	
	        	// A response without an "error" member yields an empty Optional, leaving
	        	// errorEvent null so any failure in the result map is always reported below.
	        	Optional<Map<String,Object>> optErrorMap = rpc2Map.map(map -> (Map<String,Object>)map.get("error"));
	        	
	        	ErrorEvent errorEvent = null;
	        	
	        	if(optErrorMap.isPresent()) {
	        		Map<String,Object> errorMap = optErrorMap.get();
	        		
	        		Optional<Integer> errorCode = Optional.ofNullable((Number)errorMap.get("code"))
	        				.map(code -> Integer.valueOf(code.intValue()));	        		
		        	String message = Optional.ofNullable((String)errorMap.get("message"))
		        			.orElse("message was not found in jsonrpc2 error object");
	        		
	        		
		        	errorEvent = ImmutableErrorEvent.builder()
		        			.source("webservice:" + rpc2Context.getRPC2OperationName())
		        			.message(message)
		        			.code(errorCode)
		        			.correlationKey(JSONService.this.correlationKey.value())
		        			.jingleCorrelationKey(jingleCorrelationKey)
		        			.build();
		        	
		            // write the event to the logger
		        	errorEvent.map(Logger::writeEvent);
	        	}
	        		        		        		        	
	        	Map<String,?> resultMap = rpc2Context.getRPC2ResultMap();
	        	
	        	if(null == resultMap || resultMap.isEmpty()) {
	        		return;
	        	}
	        	
	        	// A null successKey looks up the null key and finds nothing, so the result-level
	        	// check is skipped when that system property is unset; a non-Boolean value here
	        	// throws ClassCastException.
	        	Boolean success = (Boolean)resultMap.get(successKey);
	        	
	        	if(null != success && !success) {
	        		Optional<Integer> errorCode = Optional.ofNullable((Number)resultMap.get(errorCodeKey))
	        				.map(code -> Integer.valueOf(code.intValue()));
	        		String errorMessage = (String)resultMap.get(errorMessageKey);
	        		if(StringUtil.stringIsNullOrEmpty(errorMessage)) {
	        			errorMessage = "Error Message was not found in the response";
	        		}
	        		
	        		// If we have previously reported this error with
	        		// the same error code and the same error message
	        		// then we don't need to emit this, else we will emit
	        	    if (null == errorEvent || !errorMessage.equals(errorEvent.message()) || !errorCode.equals(errorEvent.code())) {
						Optional<String> errorHelpLink = Optional.ofNullable((String) resultMap.get(errorHelpURLKey));
						ImmutableErrorEvent.builder()
								.source("webservice:" + rpc2Context.getRPC2OperationName())
								.message(errorMessage)
								.code(errorCode)
								.helpLink(errorHelpLink)
								.correlationKey(JSONService.this.correlationKey.value())
								.jingleCorrelationKey(jingleCorrelationKey)
								.build()
								.map(Logger::writeEvent);
					}
	        	}
            }
		};
	}
	
	
	// Test the service end point by doing an HTTP GET, the response should be in a 
	// JSON schema. If the client has trouble connecting to the service end point
	// for whatever reason, then it logs an error and returns false.
	//
	@Override
	protected boolean testServiceEndpoint(WebServiceEndpoint endpoint) {
		JSONRPCEndpoint jsonEndpoint = JSONRPCEndpoint.getEndpoint(endpoint);
        
		String serviceAddress = jsonEndpoint.getServiceAddress();

		// test the address
		return testServiceAddress(serviceAddress);
	}
	
	
	// Test the service address, this is a GET, we should get an JSON schema
	// if we cannot connect then we get that error back 
	//
	@Override
	protected boolean testServiceAddress(String serviceAddress) {
		
		// make sure the service address is not null, report error
		if(serviceAddress == null || serviceAddress.length() == 0) {
			Logger.error("service address is null or empty"); 
			return false;
		}
		
		Logger.extreme("  Testing the web service: " + serviceAddress);
		
		HttpResponse response;
        HttpGet get = new HttpGet(serviceAddress);
		
		try {
			response = httpClient.execute(get);
		}
		catch (ClientProtocolException e) {
			Logger.error("An error occurred while connecting to the web service " + serviceAddress, e);
			return false;
		}
		catch (IOException e) {  
			Logger.error("An error occurred while connecting to the web service " + serviceAddress, e);
			return false;
		}
		
		HttpEntity responseEntity = response.getEntity();
		//
		// test the HTTP response objects, make sure we got something
		if(responseEntity.getContentLength() <= 0) {
		    Logger.error("Web Service response is empty");
			return false;
		}
		
        ContentType contentType = ContentType.get(responseEntity);
        
        // test the response type
        if(!"application/schema+json".equalsIgnoreCase(contentType.getMimeType())) {
            Logger.error("Web Service content-type is not application/schema+json");
            return false;
        }
		
		// get the response back as a string
		String responseString;
		try {
			responseString = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
		}
		catch (org.apache.http.ParseException e) {
			Logger.error("An error occurred while reading the response from the web servce " + serviceAddress, e);
			return false;
		}
		catch (IOException e) {
			Logger.error("An error occurred while reading the response from the web servce " + serviceAddress, e);
			return false;
		}
		
		// ok, convert the response from JSON (hopefully), back into a Java Map of Maps and arrays
		try {
			@SuppressWarnings("unused") // not used, just testing
			Object o = javaObjectFromJSONString(responseString);
		}
		catch (Exception e) {
			Logger.error("Web Service returned an invalid response");
			return false;
		}

		// if we got here, then service responded with valid JSON
		return true;
	}

	
	// Posts a JSON-RPC 2.0 request for the operation and returns the result map.
	//
	@Override
	protected Map<String, Object> invoke(WebServiceEndpoint endpoint, String operationName, Map<String, Object> parameters, List<Header> headers) {
		JSONRPCEndpoint jsonEndpoint = JSONRPCEndpoint.getEndpoint(endpoint);

		URI endpointURI = URI.create(jsonEndpoint.getServiceAddress());
		
		// generate an id for this request
		String id = IdDateFormat.format(new Date());
		
		// Example: a request at 2024-01-02 03:04:05 with a random draw of 7 gets id
		// "20240102030405-007". The random suffix ranges 000 to 999, so two requests in the same
		// second can still collide.
		id = String.format("%s-%03d", id, (int)(Math.random()*1000));
		Logger.info("id = " + id);
		
		// create the context ...
		JsonRpc2HttpContext context 
					= JsonRpc2HttpContext.create(id, operationName);
		
		HttpPost post = null;
		try {
			
			System.setProperty( "sun.net.http.retryPost", "false" );
			post = new HttpPost(endpointURI);
			
			// add any custom headers
			if(null != headers && headers.size() > 0) {
				for(Header hdr : headers) {
					post.addHeader(hdr);
				}
			}
			
			// convert the parameters from Java Map to a JSON string value
			// allow for pre-processing, so they can add their own custom headers
			// or overwrite the default headers.			
	        preProcessRequest(operationName, parameters, post);

			Map<String, Object> jsonObj = new HashMap<String, Object>();
	        jsonObj.put("id", id);
	        jsonObj.put("jsonrpc", "2.0");
	        jsonObj.put("method", operationName);
	        jsonObj.put("params", parameters);
	        
	        byte[] jsonBytes = null;
	        byte[] checksum = null;
	        
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(8192)) {
				// The digest is taken over exactly the bytes sent as the JSON-RPC body, so the
				// checksum handed to session auth matches the request body.
				try (DigestOutputStream dos = new DigestOutputStream(baos, MessageDigest.getInstance("md5"))) {
					try (OutputStreamWriter writer = new OutputStreamWriter(dos,StandardCharsets.UTF_8.name())) {
						JSONObject.writeJSONString(jsonObj, writer);
						writer.flush();					
						// Read only after the flush, since the writer buffers output and the byte
						// array would otherwise be incomplete.
						jsonBytes = baos.toByteArray();
						checksum = dos.getMessageDigest().digest();	
						
						context.setSessionAuthChecksum(checksum);	
					}
				}
			}

	        System.setProperty( "sun.net.http.retryPost", "false" );
			// When the parameters carry a non-empty streaming list, the body becomes multipart
			// with the JSON as the "jsonrpc" part followed by one part per file; the streaming
			// list itself is also serialized inside "params".
			List<StreamableContent> streamableList = (List)parameters.get(StreamingWebServiceKey.STREAMING_INFO_LIST.getKey());
			if(null != streamableList && !streamableList.isEmpty()){
				MultipartEntityBuilder builder = MultipartEntityBuilder.create()
										.setMode(HttpMultipartMode.STRICT)
										.addBinaryBody("jsonrpc", jsonBytes, ContentType.APPLICATION_JSON, null);


				for(StreamableContent streamable: streamableList) {
					ContentType contentType = ContentType.parse(streamable.getContentType());
					String serverFileName = StreamingUtil.getServerFilePath(streamable);
					FormBodyPartBuilder bodyPartBuilder = FormBodyPartBuilder.create()
							.setName(streamable.getFileName());

					File file = new File(streamable.getFilePath());
					// A local file is sent from disk; otherwise the content's input stream is sent
					// under the server-side file name.
					if (file.exists()) {
						bodyPartBuilder.setBody(new FileBody(file, contentType));
					} else {
						bodyPartBuilder.setBody(
								new InputStreamBody(streamable.getInputStream(), contentType, serverFileName));
					}
					builder.addPart(bodyPartBuilder.build());
				}
				post.setEntity(builder.build());
			} else {
				post.setEntity(new ByteArrayEntity(jsonBytes, ContentType.APPLICATION_JSON));		
			}
			
			// The stored checksum is the same array stored in the context, not a separate copy.
			if(computeNextRequestChecksum) {
				// we need to make sure we save a copy of the
				// original request checksum
				requestChecksum = checksum;
			}
			
			HttpResponse response = httpClient.execute(post, context);
			StatusLine statusLine = response.getStatusLine();

			@SuppressWarnings("unchecked")
            Map<String, Object> jsonResponse = context.getAttribute("JSON_RPC2_RESPONSE_MAP", Map.class);	
			
			if(null != jsonResponse) {
					@SuppressWarnings("unchecked")
	                Map<String, Object> result = (Map<String,Object>)context.getAttribute("JSON_RPC2_RESULT_MAP", Map.class);
					
					// pre-process the result
					preProcessResult(operationName, statusLine, result);
					
					return result;
			} 
			
			// else -- if we are here, then something went wrong
			Header jingleCorrKey = response.getFirstHeader("X-Apple-Jingle-Correlation-Key");
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			ContentType contentType = null;
			
			if(null != contentTypeHeader) {
				contentType = ContentType.parse(contentTypeHeader.getValue());
			}
					
			
			
			if(contentType != null && ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType.getMimeType())) {
				// ok, they claim to have received a valid JSON response

				if(null != jingleCorrKey) {
					Logger.info("Apple Correlation Key: " + jingleCorrKey.getValue());
				}
				
				Logger.error("Web service received an empty response with a status of: " + statusLine);				
			} else {
					
				// something is really wrong, we received something but it's not JSON
				// and we have no valid JSON response to produce
				if(null != jingleCorrKey) {
					Logger.info("Apple Correlation Key: " + jingleCorrKey.getValue());
				}
				
				if(null != contentType) {
					// The content-type mismatch is logged only for status codes up to 400; the
					// status line is logged in every case.
					if(statusLine.getStatusCode() <= 400) {
						// report the content-type mismatch only for status codes up to 400
						Logger.error("Web service received content-type: [" + contentType.getMimeType() + "] expected: [" + ContentType.APPLICATION_JSON.getMimeType() + "]");
					}
				} else {
					// we have an unknown content type
					Logger.error("Web service received an unknown content-type, expected: [" + ContentType.APPLICATION_JSON.getMimeType() + "]");
				}
				Logger.info("Web service received a server status of: " + statusLine);
				
				String responseString = context.getAttribute("JSON_RPC2_RESPONSE_STRING", String.class);				
				Logger.info("Web service response received: " +  responseString);
			}							

			// pre-process the result
			// not strictly necessary because the result is null but leaving
			// here for the moment
			preProcessResult(operationName, statusLine, null);
			
			// throw an unrecoverable error.
			// At this point, the user needs to know this is an unrecoverable error
			throw new UnrecoverableOperationException("Communication error. Please use " + Diagnostic.MODE_VALUE + " mode to check connectivity.");
		} catch(UnrecoverableOperationException | DataCentersExhaustedException uox) {
			throw uox;
		} catch (UnknownHostException uhx) {
			String hostname;
			
			// A Host header set by the caller or by preProcessRequest names the host the user
			// intended, which may differ from the URI host the route planner resolves.
			Header hostnameHeader = post.getFirstHeader("Host");
			
			if(null == hostnameHeader) {
				hostname = post.getURI().getHost();
			} else {
				hostname = hostnameHeader.getValue();
			}
			
			String message = "Communication error. Could not determine the IP address for the host: '" + hostname + "'. Please check your DNS settings and use " + Diagnostic.MODE_VALUE + " mode to check connectivity.";
			throw new UnrecoverableOperationException(message, uhx);
		} catch(MalformedURLException mue) {
			if(null != endpointURI) {
				Logger.error("Malformed URL: " + endpointURI.toString(), mue);
			} else {
				Logger.error("Malformed URL: " + jsonEndpoint.getServiceAddress(), mue);
			}
		} catch(InterruptedIOException timedout) {
			// log the error
			Logger.error("Communication error. Please try again later.", timedout);
		} catch (ClientProtocolException cpx) {
			// Extract the underlying cause ...
			Throwable cause = cpx.getCause();
			if(null == cause) {
				Logger.error("An unexpected HTTP Client error occurred.", cpx);
			} else {
				Logger.error("An unexpected HTTP Client error occurred.", cause);
			}
		} catch (IOException ioe) {
			Logger.error("Communication error. Please use " + Diagnostic.MODE_VALUE + " mode to check connectivity. You need to have outbound access to TCP port 443.", ioe);
		} catch(Exception pe) {
			Logger.error("Communication error. Please use " + Diagnostic.MODE_VALUE + " mode to check connectivity.", pe);
		}
		
		// Every logged-only failure returns whatever result map the context holds, which may be
		// null.
		return context.getRPC2ResultMap();
	}

	
// UTIL
	/**
	 * Parse a JSON string and return an Object, might be a map or an array,
	 * throws an exception if parsing fails. 
	 * 
	 * @throws ParseException
	 */
	private Object javaObjectFromJSONString(String s) throws ParseException {
		Object o = JSONValue.parseWithException(s);
		// Any other top-level JSON value, such as a string or number, fails the JSONObject cast
		// with ClassCastException.
		if(o instanceof JSONArray) {
            return _listFor((JSONArray) o);
		}
        return _mapFor((JSONObject) o);
	}

	
	/**
	 * Nested arrays become Object[] and nested objects become HashMap, recursively, so callers
	 * never see json-simple types.
	 */
	private Object[] _listFor(JSONArray jsonArray) {
		Object[] array = new Object[jsonArray.size()];
		Iterator<?> iter = jsonArray.iterator();
		int i = 0;
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof JSONArray) {
				array[i] = _listFor((JSONArray) obj);
			}
			else if (obj instanceof JSONObject) {
				array[i] = _mapFor((JSONObject) obj);
			}
			else {
				array[i] = obj;
			}
			i++;
		}
		
		return array;
	}

	
	/**
	 * A null object, which json-simple returns for the literal null, becomes an empty map.
	 */
	private Map<String,Object> _mapFor(JSONObject jsonDict) {
		Map<String, Object> dict = new HashMap<String, Object>();

		// check for null
		if(jsonDict == null)	{
			return new HashMap<String, Object>();
		}

		Iterator<?> iter = jsonDict.entrySet().iterator();
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iter.next();
			Object entryValue = entry.getValue();
			String entryKey = entry.getKey();
			if (entryValue instanceof JSONArray) {
				dict.put(entryKey, _listFor((JSONArray) entryValue));
			}
			else if (entryValue instanceof JSONObject) {
				dict.put(entryKey, _mapFor((JSONObject) entryValue));
			}
			else {
				dict.put(entryKey, entryValue);
			}
		}
		
		return dict;
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, and this shared instance is used by every invoke call
	 * without synchronization.
	 */
	private static final SimpleDateFormat IdDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
}
