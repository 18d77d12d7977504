/*
 * Holds one reply: a response type, an optional result object and content type, and a header map.
 * Setting the disconnect flag adds a connection: close header when the reply is built. The static
 * factories build the common OK replies. errorResponse turns a TCSException into an ERROR reply
 * whose result is the exception's toMap() output.
 */
package com.apple.transporter.commlink;

import java.util.HashMap;
import java.util.Map;

/**
 * A result is a post-success set of headers and a status message (e.g. OK).
 * Failure is handled via TCSExceptions.
 *
 */
public class TCSResponse {
    public final TCSResponseType response;
    public final Object result;
    public final String contentType;
    public final boolean shouldDisconnect;
    public final Map<String, String> headers;

    public TCSResponse(TCSResponseType response, Object result, String contentType, boolean shouldDisconnect) {
        this.response = response;
        this.result = result;
        this.contentType = contentType;
        this.shouldDisconnect = shouldDisconnect;
        headers = new HashMap<String,String>();
        if (shouldDisconnect) {
            // The value comes first and the key second, so this stores "connection" -> "close".
            setHeaderForKey(TCSConstants.ConnectionCloseHeaderValue, TCSConstants.ConnectionHeaderKey);
        }
    }

    public TCSResponse(TCSResponseType response, Object result, String contentType) {
        this(response, result, contentType, false);
    }

    public TCSResponse(TCSResponseType response, Object result) {
        this(response, result, null, false);
    }

    public TCSResponse(TCSResponseType response) {
        this(response, null, null, false);
    }

    /**
     * The value comes before the key. A key that is already present is overwritten, since headers
     * is a HashMap.
     */
    public void setHeaderForKey(String value, String key) {
        headers.put(key, value);
    }

    ///////////////////////////////////////////////////////
    /// Convenience factories for the most basic responses.
    ///////////////////////////////////////////////////////
    public static TCSResponse okResponse() {
        return new TCSResponse(TCSResponseType.OK);
    }

    public static TCSResponse okCloseResponse() {
        return new TCSResponse(TCSResponseType.OK, null, null, true);
    }

    public static TCSResponse okResponse(Object obj, String contentType) {
        return new TCSResponse(TCSResponseType.OK, obj, contentType);
    }

    public static TCSResponse okResponse(Object obj) {
        return new TCSResponse(TCSResponseType.OK, obj);
    }

    public static TCSResponse errorResponse(TCSException exception) {
        // Error replies always pass shouldDisconnect as true, so they always carry connection:
        // close.
        TCSResponse response = new TCSResponse(TCSResponseType.ERROR, exception.toMap(), null, true);
        String identifier = exception.identifier;
        // The identifier is null unless it was set on the exception; in that case no id header is
        // added.
        if (null != identifier) {
            response.setHeaderForKey(identifier, TCSConstants.IdentifierHeaderKey);
        }
        return response;
    }
}
