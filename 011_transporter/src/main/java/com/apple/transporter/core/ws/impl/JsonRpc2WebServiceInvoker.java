/*
 * Sends one web-service method as a JSON-RPC 2 HTTP POST through a client that is built at
 * activation and closed at deactivation. invoke resolves the endpoint URI, lets augmenters fill in
 * the arguments, and wraps them in a JSON-RPC request with a generated id. It then creates a
 * per-request context carrying that id, the operation, an ignoreSessionAuth flag and the auth
 * info, and executes the POST. The outcome is read from that context (recorded failure, retry
 * exhaustion, parsed RPC response) rather than from the returned response. Transport and protocol
 * failures surface as WebServiceException, while result-level errors are logged as error events
 * and the result is still returned.
 */
package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.auth.SessionAuthenticationInformation;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.ParameterLogger;
import com.apple.transporter.core.log.events.ImmutableErrorEvent;
import com.apple.transporter.core.webservice.ArgumentAugmenter;
import com.apple.transporter.core.webservice.WebServiceEndpointResolver;
import com.apple.transporter.core.webservice.WebServiceException;
import com.apple.transporter.core.webservice.WebServiceHttpClientFactory;
import com.apple.transporter.core.webservice.WebServiceMethod;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;
import com.apple.transporter.core.ws.dto.requests.BaseArguments;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2DateBasedIdGenerator;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpEntity;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2IdGenerator;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2Request;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2Response;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * An implementation of the WebServiceMethodInvoker interface that uses JsonRPC encoding over Http to perform the actual work.
 */
@Component(scope = ServiceScope.SINGLETON, property = "invoker.name=JsonRpc2WebServiceInvoker")
public class JsonRpc2WebServiceInvoker implements WebServiceMethodInvoker {

    /**
     * A single generator serves every call on this singleton component.
     */
    private final JsonRpc2IdGenerator ID_GENERATOR = new JsonRpc2DateBasedIdGenerator();
    /**
     * One immutable header instance is attached to every POST.
     */
    private final Header acceptHeader = new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());

    @Reference WebServiceHttpClientFactory httpClientFactory;
    @Reference WebServiceEndpointResolver endPointResolver;
    @Reference CorrelationKey correlationKey;
    /**
     * The target filter binds the auth-information service registered as AuthStateMachine, which
     * is attached to each request entity.
     */
    @Reference(target = "(authInfo.name=AuthStateMachine)") SessionAuthenticationInformation sessionAuthInfo;
    @Reference(target = "(augmenter.name=BaseArguments)") ArgumentAugmenter<BaseArguments> baseArgumentAugmenter;
    @Reference(target = "(augmenter.name=AuthenticationArgumentAugmenter)") ArgumentAugmenter<AuthenticationArguments>
            authenticationAugmenter;

    /**
     * Set in activate and cleared in deactivate; invoke depends on activate having run first.
     */
    private CloseableHttpClient httpClient;

    @Activate
    public void activate() {
        // Every invoke call reuses this one client for the component's lifetime, so interceptors
        // and properties are fixed at this moment.
        this.httpClient = this.httpClientFactory.get();

    }

    @Deactivate
    public void deactivate() {
        // Close the client when the component is deactivated
        if (null != this.httpClient) {
            try {
                // Any IOException from close is swallowed, and the finally block clears the field
                // so a repeated deactivate does nothing.
                this.httpClient.close();
            } catch (IOException e) {} finally {
                this.httpClient = null;
            }
        }
    }

    /**
     * Implementation of the client invoker that delegates to web-service calls.
     */
    @Override
    public <RequestType, ResultType> ResultType invoke(final WebServiceMethod<RequestType,
            ResultType> serviceMethod) throws
            WebServiceException {

        // The resolver may replace the URI host with the current data center.
        final HttpPost httpPost = new HttpPost(this.endPointResolver.resolve(serviceMethod.getEndpoint()));
        httpPost.addHeader(this.acceptHeader);
        RequestType request = serviceMethod.getRequest();

        if (request instanceof BaseArguments) {
            BaseArguments baseArgs = (BaseArguments) request;
            // Augmentation runs before the headers are copied, so any headers it sets reach the
            // POST.
            this.baseArgumentAugmenter.augment(baseArgs);

            //Add any vended headers to the request.
            Optional.ofNullable(baseArgs.getHeaders()).ifPresent(headers -> headers.forEach(httpPost::addHeader));
        }

        // Requests that are not AuthenticationArguments always keep session authentication.
        boolean ignoreSessionAuth = false;
        if (request instanceof AuthenticationArguments) {
            AuthenticationArguments aa = (AuthenticationArguments) request;
            this.authenticationAugmenter.augment(aa);
            // true marks this request to skip session authentication through the context attribute
            // set below.
            ignoreSessionAuth = aa.getRequiresPasswordAuthentication();
        }

        // The JSON-RPC id is produced and checked by the generator; this id also keys the
        // HttpContext and is logged at info level.
        JsonRpc2Request<RequestType> jsonRequest = new JsonRpc2Request.Builder<RequestType>().setId(ID_GENERATOR
                .generateAndValidateId()).setMethod(serviceMethod.getOperationName()).setParams(request).build();

        final String requestId = jsonRequest.getId();

        // Create a new HttpContext for the request-response lifecycle that will track the attempts for each endpoint
        final JsonRpc2HttpContext context = JsonRpc2HttpContext.create(requestId, serviceMethod.getOperationName(),
                serviceMethod);
        // Stored on the per-request context so code that sees the context during execution can
        // read it.
        context.setAttribute("ignoreSessionAuth", ignoreSessionAuth);

        // Log the input parameters (if any)
        final StringBuilder sb = new StringBuilder(4096);
        // sb is shared by both ParameterLogger calls, so the result log follows on from the
        // request log in the same buffer.
        Logger.extreme("Using operation named: " + serviceMethod.getOperationName());
        Logger.extreme("Apple's web service operation input parameters:");
        ParameterLogger.log(serviceMethod.getRequest(), sb);
        Logger.info("id = " + requestId);

        try {
            final JsonRpc2HttpEntity rpcEntity = new JsonRpc2HttpEntity(jsonRequest);
            httpPost.setEntity(rpcEntity);

            // The entity and auth info are linked in the context before execution, so code running
            // during execute can reach both.
            context.setEntityAuthInfo(rpcEntity, this.sessionAuthInfo);

            // try-with-resources closes the response, but the useful data comes from the context
            // filled in during execution.
            try (CloseableHttpResponse response = this.httpClient.execute(httpPost, context)) {
                //Check the context for any exceptions
                final Optional<Throwable> optFailure = context.getFailure();
                // A failure recorded in the context takes precedence over retry exhaustion; a
                // non-WebServiceException thrown here is wrapped by the outer catch.
                if (optFailure.isPresent()) {
                    throw optFailure.get();
                } else if (context.maxRetriesExceeded()) {
                    throw new WebServiceException("Maximum number of retries was exceeded");
                }

                @SuppressWarnings("unchecked") final JsonRpc2Response<ResultType> jsonResponse =
                        (com.apple.transporter.core.ws.jsonrpc2.JsonRpc2Response<ResultType>) context
                                .getRPC2ResponseObject();

                //Check out the results
                final HttpResponse httpResponse = context.getResponse();
                // The optional correlation-key header value goes into the failure message and the
                // error event.
                final Optional<String> jingleCorrelationKey = Optional.ofNullable(httpResponse.getFirstHeader
                        ("X-Apple-Jingle-Correlation-Key")).map(NameValuePair::getValue);

                // When no parsed JSON-RPC response exists, the call is treated as a server
                // failure. The thrown message holds the status line, plus "; Apple Correlation
                // Key: <value>" when the header was present.
                if (null == jsonResponse) {
                    final StatusLine line = httpResponse.getStatusLine();
                    Logger.error("The iTunes Store is experiencing an internal server error. See http://status.example/support/systemstatus/ for information about major outages.");
                    Logger.error("service status line: " + line.toString());
                    if (jingleCorrelationKey.isPresent()) {
                        throw new WebServiceException("Web service failure occurred, status: " + line +
                                                                                            "; Apple Correlation Key: "
                                + jingleCorrelationKey.get());
                    } else {
                        throw new WebServiceException("Web service failure occurred, status: " + line);
                    }
                } else {
                    final ResultType result = jsonResponse.getResult();
                    if (result instanceof BaseResults) {
                        final BaseResults baseResult = (BaseResults) result;

                        // The server result can turn on smart-client logging for the whole JVM;
                        // the check keeps it from being logged and set more than once.
                        if (baseResult.smartClientLoggingEnabled() && !Boolean.getBoolean("debugSmartClient")) {
                            Logger.debug("SMART-CLIENT: Activating smart client debugging.");
                            System.setProperty("debugSmartClient", String.valueOf(true));
                        }

                        // A failed result is reported as an error event only, and execution
                        // continues to return the result.
                        if (baseResult.didFail()) {
                            Optional<Integer> errorCode = Optional.ofNullable(baseResult.getErrorCode());
                            // Falls back to a fixed message so the event always has text.
                            final String errorMessage = Optional.ofNullable(baseResult.getErrorMessage()).orElse("Error" +
                                    " Message was not found in the response");
                            final Optional<String> errorHelpLink = Optional.ofNullable(baseResult.getErrorHelpURL());
                            // build() yields a value that is mapped to Logger.writeEvent, which
                            // writes the event.
                            ImmutableErrorEvent.builder()
                                    .source("webservice:" + serviceMethod.getOperationName())
                                    .message(errorMessage)
                                    .helpLink(errorHelpLink)
                                    .code(errorCode)
                                    .correlationKey(this.correlationKey.value()).jingleCorrelationKey
                                    (jingleCorrelationKey)
                                    .build()
                                    .map(Logger::writeEvent);
                        }
                    }

                    Logger.extreme("Apple's web service operation return value:");
                    // The result is logged into the same buffer as the request parameters.
                    ParameterLogger.log(result, sb);
                    return result;
                }
            }
        } catch (WebServiceException wsx) {
            // Rethrown unchanged so it is not wrapped twice by the catch below.
            throw wsx;
        } catch (final Throwable ex) {
            // Every other Throwable, including failures rethrown from the context, becomes a
            // WebServiceException.
            throw new WebServiceException(ex);
        }
    }
}
