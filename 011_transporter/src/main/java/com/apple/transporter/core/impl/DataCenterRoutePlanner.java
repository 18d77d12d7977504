/*
 * Chooses the HTTP route for each request. When the DataCenterProvider reports a current data
 * center, that name replaces the requested host. Its port and scheme come from the DataCenter.port
 * and DataCenter.scheme system properties, or else from the original host. Without a data center
 * the original host is kept. In both cases an unset port is resolved from the scheme, the Host
 * header is rewritten to the target name, and the target is stored in the context before the route
 * is built.
 */
package com.apple.transporter.core.impl;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.util.Optional;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class DataCenterRoutePlanner extends SystemDefaultRoutePlanner {
    private final DataCenterProvider dataCenterProvider;

    public DataCenterRoutePlanner(DataCenterProvider dataCenterProvider) {
        // The default proxy selector is read here and handed to the superclass, whose
        // determineProxy uses it when the request config names no proxy.
        super(ProxySelector.getDefault());

        Args.notNull(dataCenterProvider, "dataCenterProvider");
        this.dataCenterProvider = dataCenterProvider;
    }

    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
        Args.notNull(request, "Request");
        if (null == host) {
            throw new ProtocolException("Target host is not specified");
        }

        JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);

        RequestConfig config = clientContext.getRequestConfig();
        InetAddress local = config.getLocalAddress();
        HttpHost proxy = config.getProxy();

        if (null == proxy) {
            proxy = determineProxy(host, request, context);
        }

        HttpHost target;
        Optional<String> dataCenter = dataCenterProvider.getCurrent();
        if (dataCenter.isPresent()) {
            // Integer.getInteger falls back to the host's port when the property is unset or not
            // an integer; for example, with no property and host port 8443, 8443 is used.
            int dataCenterPort = Integer.getInteger("DataCenter.port", host.getPort());
            String dataCenterScheme = SysProps.getString("DataCenter.scheme").orElse(host.getSchemeName());
            HttpHost dataCenterHost = new HttpHost(dataCenter.get(), dataCenterPort, dataCenterScheme);
            // A property value of zero or below is treated like an unset port and resolved from
            // the data-center scheme, which may differ from the original host's scheme.
            if (dataCenterPort <= 0) {
                try {
                    int portNumber = DefaultSchemePortResolver.INSTANCE.resolve(dataCenterHost);
                    target = new HttpHost(dataCenterHost.getHostName(), portNumber, dataCenterScheme);
                } catch (UnsupportedSchemeException ex) {
                    // An unknown scheme is rethrown as HttpException, keeping only the message.
                    throw new HttpException(ex.getMessage());
                }
            } else {
                target = dataCenterHost;
            }
        } else {
            if (host.getPort() <= 0) {
                try {
                    int portNumber = DefaultSchemePortResolver.INSTANCE.resolve(host);
                    target = new HttpHost(host.getHostName(), portNumber, host.getSchemeName());
                } catch (UnsupportedSchemeException ex) {
                    throw new HttpException(ex.getMessage());
                }
            } else {
                target = host;
            }
        }

        // The Host header is set on both branches and holds only the host name, without a port.
        request.setHeader("Host", target.getHostName());

        clientContext.setTargetHost(target);

        boolean secure = target.getSchemeName().equalsIgnoreCase("https");
        if (null == proxy) {
            return new HttpRoute(target, local, secure);
        } else {
            // Target names starting with local-contentdelivery, matched in any letter case,
            // trigger a warning when a proxy is in use; the proxied route is still returned.
            if (target.getHostName().toLowerCase().startsWith("local-contentdelivery")) {
                Logger.warn("You may need to turn off your web proxy.");
            }
            return new HttpRoute(target, local, proxy, secure);
        }
    }
}
