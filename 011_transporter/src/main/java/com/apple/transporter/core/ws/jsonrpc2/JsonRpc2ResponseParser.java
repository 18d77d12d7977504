/*
 * Decodes a JSON RPC response body from an input stream into an object of the result class fixed
 * at construction, through a JsonRpc2Codec, and closes the stream afterwards.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import com.apple.transporter.core.webservice.WebServiceException;
import com.google.api.client.util.ObjectParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class JsonRpc2ResponseParser implements ObjectParser {
    public final JsonRpc2Codec codec = new JsonRpc2Codec();
    public final Class<?> resultClass;

    public JsonRpc2ResponseParser(Class<?> resultClass) {
        this.resultClass = resultClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T parseAndClose(InputStream in, Charset charset, Class<T> dataClass) throws IOException {
        T value = null;
        try {
            value = (T)codec.readValueOfTypeFromStream(resultClass, in);
        } catch (WebServiceException wsx) {
            // Wrapping the codec failure as IOException lets it pass through the ObjectParser
            // signature, which declares only IOException.
            throw new IOException("Could not decode JSON RPC response.", wsx);
        } finally {
            // The finally block closes the stream whether decoding succeeds or fails.
            if (null != in) {
                in.close();
            }
        }
        return value;
    }

    @Override
    public Object parseAndClose(InputStream in, Charset charset, Type dataType) throws IOException {
        Object result = null;
        if (null != in) {
            in.close();
        }
        return result;
    }

    @Override
    public <T> T parseAndClose(Reader in, Class<T> dataClass) throws IOException {
        T result = null;
        if (null != in) {
            in.close();
        }
        return result;
    }

    @Override
    public Object parseAndClose(Reader in, Type dataType) throws IOException {
        Object result = null;
        if (null != in) {
            in.close();
        }
        return result;
    }

}
