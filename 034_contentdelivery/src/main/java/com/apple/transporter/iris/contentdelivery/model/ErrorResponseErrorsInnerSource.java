/*
 * Wraps one of two error-source models, ErrorSourceParameter or ErrorSourcePointer, and carries it
 * to and from JSON as if the wrapper were not there. The nested deserializer buffers the input as
 * a tree and tries to read it as each class. It counts every read that finishes without an
 * exception, with no type-value check, and accepts the input only when exactly one succeeds. The
 * serializer writes only the held object, setActualInstance checks values from the typed
 * constructors and the deserializer, and the schemas map is registered with JSON when the class
 * loads. Query-string output labels the pointer case one_of_0 and the parameter case one_of_1.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.apple.transporter.iris.invoker.JSON;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * These annotations route all Jackson reading and writing of this type through the nested classes,
 * so the wrapper adds no JSON layer.
 */
@JsonDeserialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceDeserializer.class)
@JsonSerialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceSerializer.class)
public class ErrorResponseErrorsInnerSource extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ErrorResponseErrorsInnerSource.class.getName());

    public static class ErrorResponseErrorsInnerSourceSerializer extends StdSerializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceSerializer(Class<ErrorResponseErrorsInnerSource> t) {
            super(t);
        }

        public ErrorResponseErrorsInnerSourceSerializer() {
            this(null);
        }

        @Override
        public void serialize(ErrorResponseErrorsInnerSource value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // The held object is written directly, so the output is exactly that object's own
            // JSON.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ErrorResponseErrorsInnerSourceDeserializer extends StdDeserializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceDeserializer() {
            this(ErrorResponseErrorsInnerSource.class);
        }

        public ErrorResponseErrorsInnerSourceDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ErrorResponseErrorsInnerSource deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // deserialize ErrorResponseErrorsInnerSource with oneOf schemas
            JsonNode tree = jp.readValueAsTree();
            // The tree read above buffers the value because the parser can be consumed once, while
            // each candidate needs its own fresh traversal. The deserialized variable keeps the
            // last successful read.
            Object deserialized = null;
            // typeCoercion and token serve only the scalar guard. Neither candidate class is
            // Integer, Long, Float, Double, Boolean or String, so the guard is never entered and
            // attemptParsing stays true.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize ErrorSourceParameter
            try {
                boolean attemptParsing = true;
                          // ensure that we respect type coercion as set on the client ObjectMapper
                          if (ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class) || ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class) || ErrorSourceParameter.class.equals(Boolean.class) || ErrorSourceParameter.class.equals(String.class)) {
                            attemptParsing = typeCoercion;
                            if (!attemptParsing) {
                              attemptParsing |= (ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT;
                              attemptParsing |= (ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT;
                              attemptParsing |= (ErrorSourceParameter.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                              attemptParsing |= (ErrorSourceParameter.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                            }
                          }
                          if (attemptParsing) {
                              // No type value is examined here: any read that returns without
                              // throwing counts as a match. Which class wins therefore depends
                              // only on which readValueAs calls complete.
                              ErrorSourceParameter _tmp_ = tree.traverse(jp.getCodec()).readValueAs(ErrorSourceParameter.class);
                  deserialized = _tmp_;
                  match++;
                  log.log(Level.FINER, "Input data matches schema 'ErrorSourceParameter'");
                          }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourceParameter'", e);
            }
            // deserialize ErrorSourcePointer
            try {
                boolean attemptParsing = true;
                          // ensure that we respect type coercion as set on the client ObjectMapper
                          if (ErrorSourcePointer.class.equals(Integer.class) || ErrorSourcePointer.class.equals(Long.class) || ErrorSourcePointer.class.equals(Float.class) || ErrorSourcePointer.class.equals(Double.class) || ErrorSourcePointer.class.equals(Boolean.class) || ErrorSourcePointer.class.equals(String.class)) {
                            attemptParsing = typeCoercion;
                            if (!attemptParsing) {
                              attemptParsing |= (ErrorSourcePointer.class.equals(Integer.class) || ErrorSourcePointer.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT;
                              attemptParsing |= (ErrorSourcePointer.class.equals(Float.class) || ErrorSourcePointer.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT;
                              attemptParsing |= (ErrorSourcePointer.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                              attemptParsing |= (ErrorSourcePointer.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                            }
                          }
                          if (attemptParsing) {
                              // If the input can be read as both classes, match reaches 2 and the
                              // IOException below is thrown, even though each read alone
                              // succeeded.
                              ErrorSourcePointer _tmp_ = tree.traverse(jp.getCodec()).readValueAs(ErrorSourcePointer.class);
                  deserialized = _tmp_;
                  match++;
                  log.log(Level.FINER, "Input data matches schema 'ErrorSourcePointer'");
                          }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourcePointer'", e);
            }

            // Exactly one successful read is required. For example, input that neither class can
            // read leaves match at 0, and input both can read gives 2; either way the IOException
            // reports that count with "expected 1".
            if (match == 1) {
                ErrorResponseErrorsInnerSource ret = new ErrorResponseErrorsInnerSource();
                // setActualInstance accepts this value because it came from one of the two typed
                // reads.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for ErrorResponseErrorsInnerSource: %d classes match result, expected 1", match));
        }

        /**
        * Handle deserialization of the 'null' value.
        */
        @Override
        public ErrorResponseErrorsInnerSource getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is rejected with a mapping error instead of producing a null or empty
            // wrapper.
            throw new JsonMappingException(ctxt.getParser(), "ErrorResponseErrorsInnerSource cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // a map schema names defined in oneOf
        schemas.put("ErrorSourceParameter", ErrorSourceParameter.class);
        // The map has two entries, one per accepted class, matching the checks in
        // setActualInstance.
        schemas.put("ErrorSourcePointer", ErrorSourcePointer.class);
        // This runs once at class load. The unmodifiable view wraps schemas rather than copying
        // it, while getSchemas returns the modifiable map itself.
        JSON.registerDescendants(ErrorResponseErrorsInnerSource.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ErrorResponseErrorsInnerSource.schemas;
    }

    public ErrorResponseErrorsInnerSource() {
        // This constructor leaves no instance set; the deserializer uses it and then stores the
        // single successful read.
        super("oneOf", Boolean.FALSE);
    }

    /**
     * The typed constructors go through setActualInstance, so they get the same type check as
     * later calls.
     */
    public ErrorResponseErrorsInnerSource(ErrorSourceParameter o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ErrorResponseErrorsInnerSource(ErrorSourcePointer o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public void setActualInstance(Object instance) {
        // ErrorSourceParameter is checked before ErrorSourcePointer, each with a fresh HashSet,
        // and the first class JSON.isInstanceOf accepts stores the value.
        if (JSON.isInstanceOf(ErrorSourceParameter.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ErrorSourcePointer.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // This is reached when neither check accepts the value, so nothing is stored and any
        // previously held instance stays.
        throw new RuntimeException("Invalid instance type. Must be ErrorSourceParameter, ErrorSourcePointer");
    }

    /**
     * Get the actual instance, which can be the following:
     * ErrorSourceParameter, ErrorSourcePointer
     *
     * @return The actual instance (ErrorSourceParameter, ErrorSourcePointer)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ErrorSourceParameter`. If the actual instance is not `ErrorSourceParameter`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ErrorSourceParameter`
     * @throws ClassCastException if the instance is not `ErrorSourceParameter`
     */
    public ErrorSourceParameter getErrorSourceParameter() throws ClassCastException {
        // The cast throws ClassCastException when an ErrorSourcePointer is held. A null stored
        // value casts to null without an exception.
        return (ErrorSourceParameter)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ErrorSourcePointer`. If the actual instance is not `ErrorSourcePointer`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ErrorSourcePointer`
     * @throws ClassCastException if the instance is not `ErrorSourcePointer`
     */
    public ErrorSourcePointer getErrorSourcePointer() throws ClassCastException {
        return (ErrorSourcePointer)super.getActualInstance();
    }

    /**
    * Convert the instance into URL query string.
    *
    * @return URL query string
    */
    public String toUrlQueryString() {
        // A null prefix selects the flat form style in the overload below.
        return toUrlQueryString(null);
    }

    /**
    * Convert the instance into URL query string.
    *
    * @param prefix prefix of the query string
    * @return URL query string
    */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // For example, prefix "source" becomes "source[" with suffix "]", so a held
        // ErrorSourcePointer is asked for pairs under "source[one_of_0]". A null prefix gives the
        // bare key "one_of_0".
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // ErrorSourcePointer is tested first and gets one_of_0, and ErrorSourceParameter gets
        // one_of_1. This is the reverse of the order in which the static block and
        // setActualInstance list them.
        if (getActualInstance() instanceof ErrorSourcePointer) {
            if (getActualInstance() != null) {
                joiner.add(((ErrorSourcePointer)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof ErrorSourceParameter) {
            if (getActualInstance() != null) {
                joiner.add(((ErrorSourceParameter)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        // This is reached when the stored value is neither type, such as a null value, and the
        // caller gets null rather than an empty string.
        return null;
    }
}
