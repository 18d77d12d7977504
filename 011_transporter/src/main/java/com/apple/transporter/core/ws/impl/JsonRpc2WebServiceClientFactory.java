/*
 * Builds the Apache HttpClient that carries JSON-RPC calls, creating a new CloseableHttpClient on
 * every get() call with routing from the injected DataCenterProvider, an optional socket read
 * timeout, an I/O retry handler and a service-unavailable retry strategy. Request interceptors are
 * chained in the order added: vended transaction headers, session auth, JWT auth, then the debug
 * loggers switched on by system properties. Response interceptors run the debug header and
 * daiquiri loggers, then the JSON-RPC response interceptor, then session auth, data centers and
 * vended headers, in that order. System properties are read only while a client is being built.
 */
package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.WebServiceHttpClientFactory;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpResponseInterceptor;

import java.io.IOException;
import java.time.Duration;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * A factory class that provides a CloseableHttpClient configured with some fault tolerance and debugging additions.
 * <p>
 * This is a singleton.
 */
@Component(scope = ServiceScope.SINGLETON)
public class JsonRpc2WebServiceClientFactory implements WebServiceHttpClientFactory {

    /**
     * Supplies the route planner for every client built here, so request routing follows this
     * provider.
     */
    @Reference
    DataCenterProvider dataCenterProvider;

    /**
     * The target filter binds only the interceptor service registered with this interceptor.name
     * property.
     */
    @Reference(target = "(interceptor.name=AuthStateMachineJWT)")
    HttpRequestInterceptor jwtAuthInterceptor;

    @Reference(target = "(&(interceptor.name=SessionAuthRequestInterceptor)(session.version=2))")
    HttpRequestInterceptor sessionAuthRequestInterceptor;

    @Reference(target = "(interceptor.name=TxHttpHeaderInterceptor)")
    HttpRequestInterceptor txHeaderRequestInterceptor;

    /**
     * Uses the same name filter as the request interceptor above but binds the
     * response-interceptor service type.
     */
    @Reference(target = "(interceptor.name=TxHttpHeaderInterceptor)")
    HttpResponseInterceptor txHeaderResponseInterceptor;

    @Reference(target = "(&(interceptor.name=SessionAuthResponseInterceptor)(session.version=2))")
    HttpResponseInterceptor sessionAuthResponseInterceptor;

    @Reference(target = "(interceptor.name=DataCentersResponseInterceptor)")
    HttpResponseInterceptor dataCentersResponseInterceptor;

    /**
     * The caller owns the returned client and must close it, because each call builds a separate
     * client with its own connection pool.
     */
    @Override
    public CloseableHttpClient get() {
        // Bring up a new CloseableHttpClient
        final HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                .useSystemProperties()
                .disableCookieManagement()
                .setRoutePlanner(this.dataCenterProvider.getRoutePlanner());

        // Optional socket read timeout
        final Integer readTimeout = Integer.getInteger("com.apple.transporter.httpReadTimeout");
        // Integer.getInteger gives null when the property is unset or not an integer, and negative
        // values are ignored. For example, -Dcom.apple.transporter.httpReadTimeout=30000 sets a
        // 30000 ms socket read timeout, and 0 passes through, which SocketConfig treats as no
        // timeout.
        if (readTimeout != null && readTimeout >= 0) {
            final SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(readTimeout).build();
            clientBuilder.setDefaultSocketConfig(socketConfig);
        }

        // Setup a simple retry handler
        final HttpRequestRetryHandler requestRetryHandler = new JsonRpc2HttpRequestRetryHandler();
        // Apache calls this handler to decide whether a request that failed with an IOException is
        // sent again.
        clientBuilder.setRetryHandler(requestRetryHandler);

        // Setup a service unavailable strategy
        final ServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy =
                new JsonRpc2ServiceUnavailableRetryStrategy(Duration.ofSeconds(5), Duration.ofSeconds(180L));

        // Apache consults this strategy after each response to decide whether to resend it and how
        // long to wait first; the strategy is built with durations of 5 and 180 seconds.
        clientBuilder.setServiceUnavailableRetryStrategy(serviceUnavailableRetryStrategy);

        // Setup the standard http.agent
        SysProps.getString("http.agent").ifPresent(x -> clientBuilder.setUserAgent(x));

        //Add interceptor that sets vended headers.

        if (null != txHeaderRequestInterceptor) {
            // Request interceptors run in the order they are added, so the vended headers are in
            // place before the auth interceptors below run.
            clientBuilder.addInterceptorLast(txHeaderRequestInterceptor);
        }

        // Add our session auth interceptor
        if (null != this.sessionAuthRequestInterceptor) {
            clientBuilder.addInterceptorLast(this.sessionAuthRequestInterceptor);
        }

        if (null != this.jwtAuthInterceptor) {
            clientBuilder.addInterceptorLast(this.jwtAuthInterceptor);
        }

        // Add our smart-client request interceptor
        if (Boolean.getBoolean("debugSmartClient")) {
            // The flag is read only at build time, so setting debugSmartClient later affects only
            // clients built afterwards.
            clientBuilder.addInterceptorLast(this.getSmartClientRequestInterceptor());
        }

        // Add our header info request interceptor
        if (Boolean.getBoolean("debugHeaders") || Boolean.getBoolean("debugRequestHeaders")) {
            // Either the general debugHeaders flag or the request-only flag turns this on.
            clientBuilder.addInterceptorLast(this.getHeaderDebugRequestInterceptor());
        }

        // Add our header info response interceptor
        if (Boolean.getBoolean("debugHeaders") || Boolean.getBoolean("debugResponseHeaders")) {
            // Either debugHeaders or debugResponseHeaders turns this on, independently of
            // request-header logging.
            clientBuilder.addInterceptorLast(this.getHeaderDebugResponseInterceptor());
        }

        // Add our daiquiri reporting interceptor
        if (Boolean.getBoolean("debugDaiquiri") || SysProps.getString("daiquiriTarget").isPresent()) {
            // Any daiquiriTarget property turns this on, whatever its value, even without
            // debugDaiquiri.
            clientBuilder.addInterceptorLast(this.getDaiquiriResponseInterceptor());
        }

        //add JsonRPC2 Http Response Interceptor
        clientBuilder.addInterceptorLast(new JsonRpc2HttpResponseInterceptor());

        // Add our session auth response interceptor
        if (null != this.sessionAuthResponseInterceptor) {
            // This is added after the JSON-RPC response interceptor, so it sees each response
            // after that interceptor has processed it.
            clientBuilder.addInterceptorLast(this.sessionAuthResponseInterceptor);
        }

        // Add our data centers response interceptor
        if (null != this.dataCentersResponseInterceptor) {
            // Runs after session auth handling and before the vended-header response interceptor.
            clientBuilder.addInterceptorLast(this.dataCentersResponseInterceptor);
        }

        //Add interceptor that gets vended headers.
        if (null != txHeaderResponseInterceptor) {
            clientBuilder.addInterceptorLast(txHeaderResponseInterceptor);
        }

        // The builder is local to this call, so clients never share configuration state.
        return clientBuilder.build();
    }

    /**
     * Create a request interceptor that logs the data center host of each request.
     *
     * @return The interceptor.
     */
    protected HttpRequestInterceptor getSmartClientRequestInterceptor() {
        // Logs the data center for each request, preferring the Host header and otherwise falling
        // back to the target host recorded in the HttpContext.
        return new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                final Header hostHeader = request.getFirstHeader("Host");
                if (null != hostHeader) {
                    Logger.debug(String.format("DataCenter: %s", hostHeader.getValue()));
                } else {
                    // adapt exposes the JSON-RPC view of the generic context so the target host
                    // can be read.
                    final JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);
                    final HttpHost targetHost = clientContext.getTargetHost();
                    Logger.debug(String.format("DataCenter: %s", targetHost.getHostName()));
                }
            }
        };
    }

    /**
     * Create a request interceptor that logs the request line and all request headers.
     *
     * @return The interceptor.
     */
    protected HttpRequestInterceptor getHeaderDebugRequestInterceptor() {
        return new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                Logger.debug(String.format("HTTP Request Headers: %s", request.getRequestLine()));
                // Each header is logged on its own indented line using the header's toString form.
                Stream.of(request.getAllHeaders()).forEach(hdr -> Logger.debug(String.format("  %s", hdr.toString())));
            }
        };
    }

    /**
     * Create a response interceptor that logs all response headers.
     *
     * @return The interceptor.
     */
    protected HttpResponseInterceptor getHeaderDebugResponseInterceptor() {
        return new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                Logger.debug("HTTP Response Headers:");
                // Only headers are logged here, never the status line or body.
                Stream.of(response.getAllHeaders()).forEach(hdr -> Logger.debug(String.format("  %s", hdr.toString())));
            }
        };
    }

    /**
     * Create a response interceptor that logs any 'x-daiquiri-*' headers.
     *
     * @return The interceptor.
     */
    protected HttpResponseInterceptor getDaiquiriResponseInterceptor() {
        return new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                // Matching lowercases the header name first, so "X-Daiquiri-Id" and
                // "x-daiquiri-id" are both logged in full.
                Stream.of(response.getAllHeaders()).filter(hdr -> hdr.getName().toLowerCase().startsWith("x-daiquiri-")).forEach(hdr -> Logger.debug(hdr.toString()));
            }
        };
    }
}
