package com.apple.transporter.transport.http.apache;

import com.apple.transporter.transport.http.impl.ExecutionContext;

import org.apache.http.protocol.HttpContext;

/** Helper class to hide the implementation of passing execution context around */
public class HttpContextUtils {
    // a lot of assumptions here that you won't be using the same HttpContext across multiple executions
    // this seems like a sane assumption, since if you do, you're really messing up
    private static final String EC_KEY = "$ExecutionContext$";

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private HttpContextUtils() {}

    /** Store the given context in the provided HttpContext
     * @param execContext the context to store in the HttpContext attributes
     * @param httpContext the context to mutate
     * @return the httpContext with the execContext embedded
     **/
    public static HttpContext embedInContext(ExecutionContext execContext, HttpContext httpContext) {
        // A second embed into the same HttpContext replaces the earlier execution context under
        // this key.
        httpContext.setAttribute(EC_KEY, execContext);
        return httpContext;
    }

    /** Retrieves an embedded execution context within the supplied HttpContext.
     * @param httpContext an httpContext with an embedded execution context
     * @return the ExecutionContext embedded in the supplied httpContext
     */
    public static ExecutionContext extractFrom(HttpContext httpContext) {
        // Returns null if nothing was embedded, so callers must embed before the request is
        // executed.
        return (ExecutionContext) httpContext.getAttribute(EC_KEY);
    }
}
