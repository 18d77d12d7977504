package com.apple.transporter.transport.http.apache;

import com.apple.transporter.transport.http.impl.ExecutionContext;

import java.io.IOException;
import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.protocol.HttpContext;

public class EtagResponseInterceptor implements HttpResponseInterceptor {

    /**
     * Intercepts a response
     *
     * @param response The HttpResponse object to be modified
     * @param httpContext The current context for the session
     */
    public void process(final HttpResponse response, final HttpContext httpContext)
            throws HttpException, IOException {
        final int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 and 201 responses record the ETag and Content-MD5; other statuses leave the
        // context unchanged.
        if (statusCode == 200 || statusCode == 201) {
            // record the etag and content md5 from the response in the execution context
            final ExecutionContext execContext = HttpContextUtils.extractFrom(httpContext);
            Optional.ofNullable(response.getFirstHeader("ETag"))
                .map(NameValuePair::getValue)
                .map(EtagResponseInterceptor::trimEtag)
                .ifPresent(execContext::setEtag);

            // An invalid Base64 value makes parseContentMD5 return null, which the Optional turns
            // into no call to setContentMd5.
            Optional.ofNullable(response.getFirstHeader("Content-MD5"))
                .map(NameValuePair::getValue)
                .map(EtagResponseInterceptor::parseContentMD5)
                .ifPresent(execContext::setContentMd5);
        }
    }

    /** Given a Content-MD5 header value in Base64, return a hex value */
    @Nullable
    public static String parseContentMD5(@Nonnull final String contentMd5) {
        try {
            // Converts to hex so the value can be compared with the hex checksum held in the
            // execution context.
            final byte[] parsed = Base64.getDecoder().decode(contentMd5);
            return Hex.encodeHexString(parsed);
        }
        catch (final IllegalArgumentException iax) {
            return null;
        }
    }

    /** given an ETag header value, return a value trimmed of surrounding quotes */
    @Nonnull
    public static String trimEtag(@Nonnull String s) {
        // Values of three characters or fewer are left unchanged. A longer value starting with a
        // quote loses its first and last characters whatever the last one is, so "\"abcd\""
        // becomes "abcd".
        if (s.length() > 3 && s.startsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

}
