/*
 * Wraps an error source value that is exactly one of two shapes, ErrorSourceParameter or
 * ErrorSourcePointer, and converts it to and from JSON with Jackson. The deserializer buffers the
 * input as a tree and tries to read it as each candidate in turn. It builds a wrapper only when
 * exactly one read succeeds. The serializer writes the held object without any wrapper.
 * setActualInstance is the single gate on what the wrapper may hold, and the typed constructors
 * and the deserializer all store through it, while the static schemas map names both candidates
 * and is registered with JSON when the class is initialized.
 */
package com.apple.transporter.iris.asc.model;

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

@JsonDeserialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceDeserializer.class)
@JsonSerialize(using = ErrorResponseErrorsInnerSource.ErrorResponseErrorsInnerSourceSerializer.class)
public class ErrorResponseErrorsInnerSource extends AbstractOpenApiSchema {
    /**
     * Candidate match results and read failures are logged here at FINER, so they show only when
     * that level is enabled for this logger name.
     */
    private static final Logger log = Logger.getLogger(ErrorResponseErrorsInnerSource.class.getName());

    /**
     * Emits nothing of its own: the JSON output is exactly what Jackson writes for the held
     * ErrorSourceParameter or ErrorSourcePointer.
     */
    public static class ErrorResponseErrorsInnerSourceSerializer extends StdSerializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceSerializer(Class<ErrorResponseErrorsInnerSource> t) {
            super(t);
        }

        /**
         * The no-argument form is what the JsonSerialize annotation instantiates; it hands a null
         * handled type to StdSerializer.
         */
        public ErrorResponseErrorsInnerSourceSerializer() {
            this(null);
        }

        @Override
        public void serialize(ErrorResponseErrorsInnerSource value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Picks the candidate by trial: each one is read inside its own try block, and an exception
     * only means that candidate did not match.
     */
    public static class ErrorResponseErrorsInnerSourceDeserializer extends StdDeserializer<ErrorResponseErrorsInnerSource> {
        public ErrorResponseErrorsInnerSourceDeserializer() {
            this(ErrorResponseErrorsInnerSource.class);
        }

        public ErrorResponseErrorsInnerSourceDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ErrorResponseErrorsInnerSource deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The value is read once into a tree so that each candidate can re-parse it through a
            // fresh traverse, since the parser cannot be rewound.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Taken from the client ObjectMapper; it matters only for candidates that are plain
            // scalar types, where it decides whether a token of the wrong kind may still be tried.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // First token of the buffered value, e.g. START_OBJECT for a JSON object or
            // VALUE_STRING for a string; only the scalar checks below read it.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize ErrorSourceParameter
            try {
                // Starts as true and can only be turned off for a scalar candidate;
                // ErrorSourceParameter is a model class, not one of the six listed types, so this
                // read is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class) || ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class) || ErrorSourceParameter.class.equals(Boolean.class) || ErrorSourceParameter.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        // Without coercion a scalar candidate is tried only when the token kind
                        // fits, e.g. an Integer candidate with VALUE_NUMBER_INT but not with
                        // VALUE_STRING.
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Integer.class) || ErrorSourceParameter.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ErrorSourceParameter.class.equals(Float.class) || ErrorSourceParameter.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ErrorSourceParameter.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ErrorSourceParameter.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Any exception here, such as input the mapper cannot bind to
                    // ErrorSourceParameter, jumps to the catch and leaves match unchanged.
                    ErrorSourceParameter potentialMatch = tree.traverse(jp.getCodec()).readValueAs(ErrorSourceParameter.class);
                    // deserialized keeps the latest successful candidate, which is fine because it
                    // is used only when exactly one candidate succeeded.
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
                    boolean didMatch = false;
                    // Reads the same buffered tree as the first attempt, so the two attempts are
                    // independent; if both succeed, match reaches 2.
                    ErrorSourcePointer potentialMatch = tree.traverse(jp.getCodec()).readValueAs(ErrorSourcePointer.class);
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

            // Exactly one success is required: 0 means neither shape fits and 2 means the input is
            // ambiguous, e.g. an object both classes accept, which yields "2 classes match result,
            // expected 1".
            if (match == 1) {
                ErrorResponseErrorsInnerSource ret = new ErrorResponseErrorsInnerSource();
                // Stores through setActualInstance, so the chosen value passes the same type check
                // as a value a caller sets.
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
            // A JSON null for this value is rejected with an exception instead of becoming a null
            // or empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "ErrorResponseErrorsInnerSource cannot be null");
        }
    }

    // schema names defined in oneOf, mapped to their classes
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // Keys are the oneOf schema names; every instance shares this one map through getSchemas.
        schemas.put("ErrorSourceParameter", ErrorSourceParameter.class);
        schemas.put("ErrorSourcePointer", ErrorSourcePointer.class);
        // Runs once, when the class is initialized, so JSON knows both subtypes before the first
        // instance is built.
        JSON.registerDescendants(ErrorResponseErrorsInnerSource.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Leaves the actual instance unset; the deserializer builds through this constructor and then
     * fills the value via setActualInstance.
     */
    public ErrorResponseErrorsInnerSource() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Typed constructors also route through setActualInstance, so they share its type check.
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
        return ErrorResponseErrorsInnerSource.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ErrorSourceParameter, ErrorSourcePointer
     */
    @Override
    public void setActualInstance(Object instance) {
        // Each check gets its own new empty HashSet; the first type that matches stores the value
        // and returns, and a value matching neither reaches the RuntimeException below.
        if (JSON.isInstanceOf(ErrorSourceParameter.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ErrorSourcePointer.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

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
        // A plain cast that does not consult which schema matched, so calling it while a pointer
        // is held throws ClassCastException.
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
        return (ErrorSourcePointer) super.getActualInstance();
    }


    // return URL query string
    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    // return URL query string
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";

        // A null prefix gives bare keys; otherwise deepObject brackets are used, e.g. prefix
        // "source" becomes "source[" with suffix "]".
        if (prefix == null) {
            prefix = "";
        } else {
            // deepObject style e.g. id[0]=1, where prefix = "id"
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");


        // ErrorSourcePointer is checked first and labelled one_of_0, so with prefix "source" its
        // fields are written under "source[one_of_0]" by its own toUrlQueryString.
        if (getActualInstance() instanceof ErrorSourcePointer) {
            if (getActualInstance() != null) {
                joiner.add(((ErrorSourcePointer) getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }

            return joiner.toString();
        }

        // ErrorSourceParameter takes one_of_1; these indices follow the checking order in this
        // method, not the order in which the schemas were put into the map.
        if (getActualInstance() instanceof ErrorSourceParameter) {
            if (getActualInstance() != null) {
                joiner.add(((ErrorSourceParameter) getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }

            return joiner.toString();
        }

        // Reached when no instance is set or it is neither type, so callers receive null rather
        // than an empty string.
        return null;

    }


}
