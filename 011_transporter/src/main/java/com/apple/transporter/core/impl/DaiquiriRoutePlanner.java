/*
 * Plans HTTP routes for JSON-RPC calls. The call named authenticateForSession gets a
 * target-override header and keeps the parent's data-center route. Every other call goes to this
 * machine's own host name, on the original port and scheme. The local host name is looked up once
 * in the constructor, so a name that cannot be resolved makes construction throw
 * UnknownHostException.
 */
package com.apple.transporter.core.impl;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class DaiquiriRoutePlanner extends DataCenterRoutePlanner {
    final URI localURI;
    final InetAddress localHost;
    final String hostName;
    final String daiquiriTarget;

    public DaiquiriRoutePlanner(DataCenterProvider dataCenterProvider, String daiquiriTarget) throws UnknownHostException {
        super(dataCenterProvider);

        this.daiquiriTarget = daiquiriTarget;
        // URI.create throws IllegalArgumentException on malformed syntax, so a bad target string
        // fails construction rather than a later request.
        this.localURI = URI.create(this.daiquiriTarget);
        this.localHost = InetAddress.getLocalHost();
        this.hostName = localHost.getHostName();
    }

    @Override
    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
        Args.notNull(request, "Request");
        if (null == host) {
            throw new ProtocolException("Target host is not specified");
        }

        JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);
        // The operation name attribute must be set, because contentEquals is called with it as the
        // argument and a null value would throw NullPointerException.
        String operationName = (String) clientContext.getAttribute("JSON_RPC2_OPERATION_NAME");

        // The authentication call keeps the default route and carries the target override header.
        if ("authenticateForSession".contentEquals(operationName)) {
            request.addHeader("x-daiquiri-target-override", daiquiriTarget);
            return super.determineRoute(host, request, context);
        }

        RequestConfig config = clientContext.getRequestConfig();
        InetAddress local = config.getLocalAddress();
        HttpHost proxy = config.getProxy();

        // A proxy from the request config takes priority; only without one is the system proxy
        // selector consulted.
        if (null == proxy) {
            proxy = determineProxy(host, request, context);
        }

        // All other calls are routed to the local host name.
        HttpHost localHost = new HttpHost(hostName, host.getPort(), host.getSchemeName());

        HttpHost target;
        // An unset port, such as -1, is filled from the scheme, for example https gives 443. The
        // Host header then carries the bare local host name.
        if (localHost.getPort() <= 0) {
            try {
                int portNumber = DefaultSchemePortResolver.INSTANCE.resolve(localHost);
                target = new HttpHost(localHost.getHostName(), portNumber, localHost.getSchemeName());
                request.setHeader("Host", localHost.getHostName());
            } catch (UnsupportedSchemeException ex) {
                throw new HttpException(ex.getMessage());
            }
        } else {
            target = localHost;
        }
         // The context's target host is updated to the rewritten target so later stages see the
         // real destination.
         clientContext.setTargetHost(target);

        // Only https, in any letter case, marks the route as secure; any other scheme yields a
        // plain route.
        boolean secure = target.getSchemeName().equalsIgnoreCase("https");
        if (null == proxy) {
            return new HttpRoute(target, local, secure);
        } else {
            return new HttpRoute(target, local, proxy, secure);
        }
    }
}
