/*
 * Holds one included resource that is either an App or a Build, and maps it to and from JSON
 * through Jackson. Deserialization buffers the value as a tree and tries App, then Build, against
 * it. A candidate counts only if it binds and its getType() does not report the unknown default
 * case, and exactly one candidate must count. Serialization writes the held App or Build directly,
 * while setActualInstance, used by both typed constructors and by the deserializer, accepts only
 * these two types, and the static schemas map is registered with JSON at class initialization.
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

@JsonDeserialize(using = PreReleaseVersionsResponseIncludedInner.PreReleaseVersionsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = PreReleaseVersionsResponseIncludedInner.PreReleaseVersionsResponseIncludedInnerSerializer.class)
public class PreReleaseVersionsResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Records per-candidate outcomes at FINER, including the exception when a candidate fails to
     * bind.
     */
    private static final Logger log = Logger.getLogger(PreReleaseVersionsResponseIncludedInner.class.getName());

    /**
     * Writes the held App or Build as-is, so the output has no extra level for the wrapper.
     */
    public static class PreReleaseVersionsResponseIncludedInnerSerializer
            extends StdSerializer<PreReleaseVersionsResponseIncludedInner> {
        public PreReleaseVersionsResponseIncludedInnerSerializer(Class<PreReleaseVersionsResponseIncludedInner> t) {
            super(t);
        }

        /**
         * Used by the JsonSerialize annotation; passes a null handled type to StdSerializer.
         */
        public PreReleaseVersionsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(PreReleaseVersionsResponseIncludedInner value, JsonGenerator jgen,
                              SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Chooses between App and Build by attempting both and counting how many succeed.
     */
    public static class PreReleaseVersionsResponseIncludedInnerDeserializer
            extends StdDeserializer<PreReleaseVersionsResponseIncludedInner> {
        public PreReleaseVersionsResponseIncludedInnerDeserializer() {
            this(PreReleaseVersionsResponseIncludedInner.class);
        }

        public PreReleaseVersionsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public PreReleaseVersionsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // Buffering into a tree lets both candidates read the same value, each through its own
            // traverse.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Only consulted for scalar candidate types; App and Build are model classes, so it
            // does not change their attempts.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // Peeks at the first token of the buffered value, e.g. START_OBJECT for an object, for
            // the scalar checks only.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize App
            try {
                // App is not one of the six scalar types tested next, so this stays true and the
                // read is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (App.class.equals(Integer.class) || App.class.equals(Long.class) || App.class.equals(Float.class)
                        || App.class.equals(Double.class) || App.class.equals(Boolean.class)
                        || App.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        // For a scalar candidate without coercion, the token must fit its kind,
                        // e.g. VALUE_TRUE or VALUE_FALSE for Boolean.
                        attemptParsing |= ((App.class.equals(Integer.class) || App.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((App.class.equals(Float.class) || App.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (App.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (App.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // A bind failure jumps to the catch and counts as no match; if the read yields
                    // null, the getType call below throws and is caught the same way.
                    App potentialMatch = tree.traverse(jp.getCodec()).readValueAs(App.class);
                    // Binding alone does not count: an App is accepted only when
                    // getType().isUnknownDefaultCase() is false, otherwise match stays unchanged
                    // and nothing is logged as a match.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'App'");
                    }

                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'App'", e);
            }

            // deserialize Build
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Build.class.equals(Integer.class) || Build.class.equals(Long.class) || Build.class.equals(Float.class)
                        || Build.class.equals(Double.class) || Build.class.equals(Boolean.class)
                        || Build.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Build.class.equals(Integer.class) || Build.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Build.class.equals(Float.class) || Build.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Build.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Build.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Parses the buffered tree again, independently of the App attempt.
                    Build potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Build.class);
                    // Worked case: if the input binds as both classes but only Build passes this
                    // type check, match ends at 1 and the Build is returned; if both pass, match
                    // is 2 and the call fails.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Build'");
                    }

                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Build'", e);
            }

            // Zero or two counted candidates both end in the IOException below, whose message
            // carries the count.
            if (match == 1) {
                PreReleaseVersionsResponseIncludedInner ret = new PreReleaseVersionsResponseIncludedInner();
                // Re-checks the chosen object through setActualInstance before returning it.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for PreReleaseVersionsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public PreReleaseVersionsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is refused here rather than yielding an empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "PreReleaseVersionsResponseIncludedInner cannot be null");
        }
    }

    // schema names defined in oneOf, mapped to their classes
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // Schema names mapped to classes; getSchemas returns this same shared map for every
        // instance.
        schemas.put("App", App.class);
        schemas.put("Build", Build.class);
        // Runs once when the class is initialized, before any instance exists.
        JSON.registerDescendants(PreReleaseVersionsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Starts with no actual instance; the deserializer sets it afterwards.
     */
    public PreReleaseVersionsResponseIncludedInner() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Goes through the type-checked setter rather than storing the App directly.
     */
    public PreReleaseVersionsResponseIncludedInner(App o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public PreReleaseVersionsResponseIncludedInner(Build o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return PreReleaseVersionsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * App, Build
     */
    @Override
    public void setActualInstance(Object instance) {
        // App is tried before Build, each with a new empty set; anything matching neither throws a
        // RuntimeException.
        if (JSON.isInstanceOf(App.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Build.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be App, Build");
    }

    /**
     * Get the actual instance, which can be the following:
     * App, Build
     *
     * @return The actual instance (App, Build)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `App`. If the actual instance is not `App`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `App`
     * @throws ClassCastException if the instance is not `App`
     */
    public App getApp() throws ClassCastException {
        // Casts without checking which type is held, so it throws ClassCastException when a Build
        // is stored.
        return (App) super.getActualInstance();
    }

    /**
     * Get the actual instance of `Build`. If the actual instance is not `Build`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Build`
     * @throws ClassCastException if the instance is not `Build`
     */
    public Build getBuild() throws ClassCastException {
        return (Build) super.getActualInstance();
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

        // With no prefix, keys are unbracketed; with prefix "data" the keys become "data[" plus
        // name plus "]".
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


        // Build is checked first and labelled one_of_0, so with prefix "data" its fields go under
        // "data[one_of_0]".
        if (getActualInstance() instanceof Build) {
            if (getActualInstance() != null) {
                joiner.add(((Build) getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }

            return joiner.toString();
        }

        // App gets one_of_1; the index comes from this checking order, not from the schemas map.
        if (getActualInstance() instanceof App) {
            if (getActualInstance() != null) {
                joiner.add(((App) getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }

            return joiner.toString();
        }

        // Returned when no instance is set or it is neither App nor Build.
        return null;

    }


}
