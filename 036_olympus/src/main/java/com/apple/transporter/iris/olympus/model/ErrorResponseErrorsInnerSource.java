/*
 * Wraps a JSON value that must decode as exactly one of two types, ErrorSourceParameter or
 * ErrorSourcePointer, and holds the result as its actual instance. The nested deserializer buffers
 * the input and tries both types. It accepts the value only if exactly one parse succeeds, and any
 * parse that throws no exception counts as a match. The nested serializer writes the held object
 * directly, with no wrapper. The schemas map is registered with JSON at class load.
 * setActualInstance guards every store, and toUrlQueryString forwards to the held object under an
 * indexed key.
 */
package com.apple.transporter.iris.olympus.model;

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
 * ErrorResponseErrorsInnerSource
 */
@JsonDeserialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceDeserializer.class)
@JsonSerialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceSerializer.class)
public class ErrorResponseErrorsInnerSource extends AbstractOpenApiSchema {
    /**
     * The deserializer uses this logger to record, at FINER level, which of the two types matched
     * or failed, with the exception for each failure.
     */
    private static final Logger log = Logger.getLogger(ErrorResponseErrorsInnerSource.class.getName());

    public static class ErrorResponseErrorsInnerSourceSerializer extends StdSerializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceSerializer(Class<ErrorResponseErrorsInnerSource> t) {
            super(t);
        }

        public ErrorResponseErrorsInnerSourceSerializer() {
            this(null);
        }

        @Override
        public void serialize(ErrorResponseErrorsInnerSource value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Only the held object is written, so the JSON output is the ErrorSourceParameter or
            // ErrorSourcePointer itself; the provider argument is unused.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ErrorResponseErrorsInnerSourceDeserializer
            extends StdDeserializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceDeserializer() {
            this(ErrorResponseErrorsInnerSource.class);
        }

        public ErrorResponseErrorsInnerSourceDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ErrorResponseErrorsInnerSource deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // Buffering the value as a tree lets both candidate types read it from the start,
            // which the single-pass parser could not do.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Only consulted if a candidate were a boxed scalar or String; neither candidate here
            // is, so it does not affect the result.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token, such as START_OBJECT, feeds the scalar checks below and nothing
            // else.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize ErrorSourceParameter
            try {
                // ErrorSourceParameter is none of the six scalar classes, so the branch below is
                // skipped and parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ErrorSourceParameter.class.equals(Integer.class)
                        || ErrorSourceParameter.class.equals(Long.class)
                        || ErrorSourceParameter.class.equals(Float.class)
                        || ErrorSourceParameter.class.equals(Double.class)
                        || ErrorSourceParameter.class.equals(Boolean.class)
                        || ErrorSourceParameter.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Integer.class)
                                || ErrorSourceParameter.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Float.class)
                                || ErrorSourceParameter.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ErrorSourceParameter.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ErrorSourceParameter.class.equals(String.class)
                                && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Any exception from this read, for example a field of the wrong JSON type, is
                    // caught below and counted as no match.
                    ErrorSourceParameter potentialMatch = tree.traverse(jp.getCodec())
                            .readValueAs(ErrorSourceParameter.class);
                    // There is no check beyond the parse itself: any input that
                    // ErrorSourceParameter can read without an exception counts as a match.
                    deserialized = potentialMatch;
                    match++;
                    didMatch = true;
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'ErrorSourceParameter'");
                    }
                }

            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourceParameter'", e);
            }
            // deserialize ErrorSourcePointer
            try {
                // ErrorSourcePointer is also not a scalar class, so it too is always parsed.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ErrorSourcePointer.class.equals(Integer.class)
                        || ErrorSourcePointer.class.equals(Long.class)
                        || ErrorSourcePointer.class.equals(Float.class)
                        || ErrorSourcePointer.class.equals(Double.class)
                        || ErrorSourcePointer.class.equals(Boolean.class)
                        || ErrorSourcePointer.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((ErrorSourcePointer.class.equals(Integer.class)
                                || ErrorSourcePointer.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ErrorSourcePointer.class.equals(Float.class)
                                || ErrorSourcePointer.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ErrorSourcePointer.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ErrorSourcePointer.class.equals(String.class)
                                && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    ErrorSourcePointer potentialMatch = tree.traverse(jp.getCodec())
                            .readValueAs(ErrorSourcePointer.class);
                    // If the input reads cleanly as both types, match reaches 2 and the method
                    // throws below, so success needs input that fails to parse as one of them.
                    deserialized = potentialMatch;
                    match++;
                    didMatch = true;
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'ErrorSourcePointer'");
                    }
                }

            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourcePointer'", e);
            }

            // For example, if only ErrorSourcePointer parses, match is 1 and its object is
            // wrapped; if neither parses, the exception reports 0 matches.
            if (match == 1) {
                ErrorResponseErrorsInnerSource ret = new ErrorResponseErrorsInnerSource();
                // setActualInstance runs its own type check on the decoded object before storing
                // it.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format(
                    "Failed deserialization for ErrorResponseErrorsInnerSource: %d classes match result, expected 1",
                    match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public ErrorResponseErrorsInnerSource getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is rejected rather than turned into an empty wrapper; Jackson calls this
            // method when it meets a null token for this type.
            throw new JsonMappingException(ctxt.getParser(), "ErrorResponseErrorsInnerSource cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // Maps each schema name to its class; JSON is given an unmodifiable view, while this
        // public field itself remains mutable.
        schemas.put("ErrorSourceParameter", ErrorSourceParameter.class);
        schemas.put("ErrorSourcePointer", ErrorSourcePointer.class);
        JSON.registerDescendants(ErrorResponseErrorsInnerSource.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Leaves the actual instance unset; the deserializer creates the wrapper this way and then
     * calls setActualInstance.
     */
    public ErrorResponseErrorsInnerSource() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * The typed constructors go through setActualInstance, so they apply the same type check as a
     * later call would.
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
    public Map<String, Class<?>> getSchemas() {
        // Returns the shared static map itself, so a change made through it is visible to every
        // instance.
        return ErrorResponseErrorsInnerSource.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check the instance
     * parameter is valid for the oneOf child schemas: ErrorSourceParameter,
     * ErrorSourcePointer
     *
     * It could be an instance of the 'oneOf' schemas. The oneOf child schemas may
     * themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // ErrorSourceParameter is checked before ErrorSourcePointer; the first accepted type
        // stores the value, and each check gets its own new set.
        if (JSON.isInstanceOf(ErrorSourceParameter.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ErrorSourcePointer.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Anything that neither check accepts is refused with an unchecked exception and is not
        // stored.
        throw new RuntimeException(
                "Invalid instance type. Must be ErrorSourceParameter, ErrorSourcePointer");
    }

    /**
     * Get the actual instance, which can be the following: ErrorSourceParameter,
     * ErrorSourcePointer
     *
     * @return The actual instance (ErrorSourceParameter, ErrorSourcePointer)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ErrorSourceParameter`. If the actual instance is
     * not `ErrorSourceParameter`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ErrorSourceParameter`
     * @throws ClassCastException if the instance is not `ErrorSourceParameter`
     */
    public ErrorSourceParameter getErrorSourceParameter() throws ClassCastException {
        // A null actual instance casts cleanly and comes back as null; a non-null object of the
        // other type throws ClassCastException.
        return (ErrorSourceParameter) super.getActualInstance();
    }

    /**
     * Get the actual instance of `ErrorSourcePointer`. If the actual instance is
     * not `ErrorSourcePointer`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ErrorSourcePointer`
     * @throws ClassCastException if the instance is not `ErrorSourcePointer`
     */
    public ErrorSourcePointer getErrorSourcePointer() throws ClassCastException {
        return (ErrorSourcePointer) super.getActualInstance();
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        // A null prefix selects the flat form, giving keys "one_of_0" or "one_of_1" with no
        // brackets.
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
        // With a prefix such as "source", a pointer is written under "source[one_of_0]"; with no
        // prefix, under "one_of_0".
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject, e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // check for `ErrorSourcePointer`
        if (getActualInstance() instanceof ErrorSourcePointer) {
            // The index follows the order of these checks (ErrorSourcePointer 0,
            // ErrorSourceParameter 1), not the order used by setActualInstance or the schemas map.
            if (getActualInstance() != null) {
                joiner.add(
                        ((ErrorSourcePointer) getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            // Only the first matching branch runs, so the result is the held object's own query
            // string with no other entries joined in.
            return joiner.toString();
        }
        // check for `ErrorSourceParameter`
        if (getActualInstance() instanceof ErrorSourceParameter) {
            if (getActualInstance() != null) {
                joiner.add(
                        ((ErrorSourceParameter) getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        // Reached when no instance is held, since instanceof is false for null.
        return null;
    }
}
