package com.apple.transporter.commlink;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The class for all incoming data on the network.
 *
 * Given a content type, length and an object stream, it is possible to get to the actual
 * idealized payload.  In the event of a JSON payload, the content stream is first parsed into
 * a JSON data structure, and this data structure will be held in the cached payload member
 * variable.
 *
 */
public class TCSRequest {
    public final TCSRequestType requestType;
    /**
     * Holds the decoder defaults (JSON content type, length "0") unless the frame overrode them.
     */
    public final Map<String, String> headers;
    /**
     * Null when the frame's content length was 0.
     */
    public final ByteArrayOutputStream payloadOutputStream;
    /**
     * Null until the parsed payload is set.
     */
    private Object payloadObject;

    public TCSRequest(TCSRequestType request, Map<String, String> headers, ByteArrayOutputStream payloadOutputStream) {
        this.requestType = request;
        this.headers = headers;
        this.payloadOutputStream = payloadOutputStream;
        this.payloadObject = null;
    }

    /**
     * Returns 0 if the header is absent or not numeric, since parseInt(null) also throws
     * NumberFormatException.
     */
    public int getContentLength() {
        String cl = headers.get(TCSConstants.ContentLengthHeaderKey);
        int l = 0;
        try {
            l = Integer.parseInt(cl);
        } catch (NumberFormatException nfx) {
            // Empty catch block on purpose, if the header could not be found,
            // the value can come back as 0, avoiding an NPE.
        }
        return l;
    }

    public String getContentType() {
        return headers.get(TCSConstants.ContentTypeHeaderKey);
    }

    public String getIdentifier() {
        return headers.get(TCSConstants.IdentifierHeaderKey);
    }

    public Object getPayloadObject() {
        return payloadObject;
    }

    public void setPayloadObject(Object payloadObject) {
        this.payloadObject = payloadObject;
    }
}
