/*
 * Gives an HTTP execute interceptor a name so a chain can find it.
 */
package com.apple.transporter.core.http;

import com.google.api.client.http.HttpExecuteInterceptor;

public interface NamedHttpExecuteInterceptor extends HttpExecuteInterceptor {
    String getName();
}
