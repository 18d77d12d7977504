package com.apple.transporter.iris.session.model;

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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that represents a oneOf of the schemas ErrorSourceParameter and ErrorSourcePointer.
 */
@JsonDeserialize(using = ErrorResponseErrorsSourceOneOf.ErrorResponseErrorsSourceOneOfDeserializer.class)
@JsonSerialize(using = ErrorResponseErrorsSourceOneOf.ErrorResponseErrorsSourceOneOfSerializer.class)
public class ErrorResponseErrorsSourceOneOf extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ErrorResponseErrorsSourceOneOf.class.getName());

    public static class ErrorResponseErrorsSourceOneOfSerializer extends StdSerializer<ErrorResponseErrorsSourceOneOf> {
        public ErrorResponseErrorsSourceOneOfSerializer(Class<ErrorResponseErrorsSourceOneOf> t) {
            super(t);
        }

        public ErrorResponseErrorsSourceOneOfSerializer() {
            this(null);
        }

        @Override
        public void serialize(ErrorResponseErrorsSourceOneOf value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ErrorResponseErrorsSourceOneOfDeserializer extends StdDeserializer<ErrorResponseErrorsSourceOneOf> {
        public ErrorResponseErrorsSourceOneOfDeserializer() {
            this(ErrorResponseErrorsSourceOneOf.class);
        }

        public ErrorResponseErrorsSourceOneOfDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ErrorResponseErrorsSourceOneOf deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is buffered as a tree so each of the two candidates can be parsed from the
            // start.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Read once and shared by both candidate checks.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // Only the leading token matters for the scalar checks that follow.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize ErrorSourceParameter
            try {
                // ErrorSourceParameter is not a boxed scalar or String, so the gate is skipped and
                // parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class) || ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class) || ErrorSourceParameter.class.equals(Boolean.class) || ErrorSourceParameter.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ErrorSourceParameter.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ErrorSourceParameter.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // Each attempt starts its own traversal of the tree, so a failure leaves
                    // nothing behind for the next attempt.
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(ErrorSourceParameter.class);
                    // TODO: there is no validation against JSON schema constraints
                    // (min, max, enum, pattern...), this does not perform a strict JSON
                    // validation, which means the 'match' count may be higher than it should be.
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'ErrorSourceParameter'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourceParameter'", e);
            }

            // deserialize ErrorSourcePointer
            try {
                // The same holds for ErrorSourcePointer: parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ErrorSourcePointer.class.equals(Integer.class) || ErrorSourcePointer.class.equals(Long.class) || ErrorSourcePointer.class.equals(Float.class) || ErrorSourcePointer.class.equals(Double.class) || ErrorSourcePointer.class.equals(Boolean.class) || ErrorSourcePointer.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((ErrorSourcePointer.class.equals(Integer.class) || ErrorSourcePointer.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ErrorSourcePointer.class.equals(Float.class) || ErrorSourcePointer.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ErrorSourcePointer.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ErrorSourcePointer.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(ErrorSourcePointer.class);
                    // TODO: there is no validation against JSON schema constraints
                    // (min, max, enum, pattern...), this does not perform a strict JSON
                    // validation, which means the 'match' count may be higher than it should be.
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'ErrorSourcePointer'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ErrorSourcePointer'", e);
            }

            // Input accepted by both candidates, or by neither, is refused; only one match
            // produces a wrapper.
            if (match == 1) {
                ErrorResponseErrorsSourceOneOf ret = new ErrorResponseErrorsSourceOneOf();
                // The checking setter confirms the parsed object is one of the two allowed types.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for ErrorResponseErrorsSourceOneOf: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public ErrorResponseErrorsSourceOneOf getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null here is an error rather than an empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "ErrorResponseErrorsSourceOneOf cannot be null");
        }
    }


    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        schemas.put("ErrorSourceParameter", ErrorSourceParameter.class);
        schemas.put("ErrorSourcePointer", ErrorSourcePointer.class);
        // The registry receives a read-only view of the same map, so later writes to the public
        // map would still show through.
        JSON.registerDescendants(ErrorResponseErrorsSourceOneOf.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ErrorResponseErrorsSourceOneOf.schemas;
    }

    /**
     * Constructor for the oneOf schema.
     */
    public ErrorResponseErrorsSourceOneOf() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Constructor with a base schema instance.
     *
     * @param o The base schema instance
     */
    public ErrorResponseErrorsSourceOneOf(ErrorSourceParameter o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ErrorResponseErrorsSourceOneOf(ErrorSourcePointer o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }


    /**
     * Set the instance that matches the oneOf child schema, check the instance parameter valid against the oneOf child schemas:
     * ErrorSourceParameter, ErrorSourcePointer
     * <p>
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Checked in order and the first match wins; no further type is tried once one fits.
        if (JSON.isInstanceOf(ErrorSourceParameter.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ErrorSourcePointer.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Null and any other type are refused, so only the two allowed source kinds can be stored.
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
        // This throws ClassCastException if the wrapper holds an ErrorSourcePointer.
        return (ErrorSourceParameter) super.getActualInstance();
    }


    /**
     * Get the actual instance of `ErrorSourcePointer`. If the actual instance is not `ErrorSourcePointer`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ErrorSourcePointer`
     * @throws ClassCastException if the instance is not `ErrorSourcePointer`
     */
    public ErrorSourcePointer getErrorSourcePointer() throws ClassCastException {
        // This throws ClassCastException if the wrapper holds an ErrorSourceParameter.
        return (ErrorSourcePointer) super.getActualInstance();
    }

}
