/*
 * Holds exactly one value that is either an AudiobookDelivery or a Contributor, and maps that
 * value to and from JSON. The nested deserializer reads the input into a tree and tries each
 * candidate type in turn. It counts how many candidates accept the input and wraps the value only
 * when exactly one does. The serializer writes the held value with no wrapper around it. The
 * constructors and the deserializer both store values through setActualInstance, so every instance
 * they create passes the same type check, and toUrlQueryString hands off to whichever candidate is
 * held.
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

@JsonDeserialize(using = AudiobookContributorsResponseIncludedInner.AudiobookContributorsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AudiobookContributorsResponseIncludedInner.AudiobookContributorsResponseIncludedInnerSerializer.class)
public class AudiobookContributorsResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Used only at FINER to record which candidates accepted or rejected the input, so failed
     * trial parses stay silent at the default logging level.
     */
    private static final Logger log = Logger.getLogger(AudiobookContributorsResponseIncludedInner.class.getName());

    /**
     * Writes the held candidate object as-is, so the JSON output is the AudiobookDelivery or
     * Contributor itself, with no wrapper object.
     */
    public static class AudiobookContributorsResponseIncludedInnerSerializer extends StdSerializer<AudiobookContributorsResponseIncludedInner> {
        public AudiobookContributorsResponseIncludedInnerSerializer(Class<AudiobookContributorsResponseIncludedInner> t) {
            super(t);
        }

        public AudiobookContributorsResponseIncludedInnerSerializer() {
            // Passes a null handled type to StdSerializer; the serializer is bound to the outer
            // class through its annotation, not through this argument.
            this(null);
        }

        @Override
        public void serialize(AudiobookContributorsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Works out which candidate type the JSON represents by trying both and requiring that exactly
     * one accept.
     */
    public static class AudiobookContributorsResponseIncludedInnerDeserializer extends StdDeserializer<AudiobookContributorsResponseIncludedInner> {
        public AudiobookContributorsResponseIncludedInnerDeserializer() {
            // Jackson builds the deserializer named in the annotation through this no-arg
            // constructor, which fixes the handled type to the wrapper class.
            this(AudiobookContributorsResponseIncludedInner.class);
        }

        public AudiobookContributorsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AudiobookContributorsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The whole value is read into a tree once so that each candidate can parse it again
            // from the start with a fresh traverse, because the original parser cannot be rewound.
            JsonNode tree = (JsonNode)jp.readValueAsTree();
            Object deserialized = null;
            // Scalar coercion only matters when a candidate is a boxed number, Boolean or String.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token of the input, for example START_OBJECT for a JSON object, is what
            // the scalar checks below compare against.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();

            // Any exception in this block counts as no match, including a failed binding or a
            // failure from getType(). It is logged, and the Contributor trial still runs.
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (AudiobookDelivery.class.equals(Integer.class) || AudiobookDelivery.class.equals(Long.class) || AudiobookDelivery.class.equals(Float.class) || AudiobookDelivery.class.equals(Double.class) || AudiobookDelivery.class.equals(Boolean.class) || AudiobookDelivery.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((AudiobookDelivery.class.equals(Integer.class) || AudiobookDelivery.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((AudiobookDelivery.class.equals(Float.class) || AudiobookDelivery.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (AudiobookDelivery.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (AudiobookDelivery.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Binds the buffered tree to AudiobookDelivery. Input that does not fit throws
                    // and lands in the catch.
                    AudiobookDelivery potentialMatch = tree.traverse(jp.getCodec()).readValueAs(AudiobookDelivery.class);

                    // Binding alone is not enough to count as a match. The object is kept only if
                    // its type is not the unknown default case.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        // The Contributor trial may overwrite deserialized later, but the value is
                        // only used when match ends at exactly 1.
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'AudiobookDelivery'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'AudiobookDelivery'", e);
            }

            // Runs the same trial for Contributor, whatever the first trial found, so input that
            // both candidates accept is reported as ambiguous and is not settled by the order of
            // the trials.
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Contributor.class.equals(Integer.class) || Contributor.class.equals(Long.class) || Contributor.class.equals(Float.class) || Contributor.class.equals(Double.class) || Contributor.class.equals(Boolean.class) || Contributor.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Contributor.class.equals(Integer.class) || Contributor.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Contributor.class.equals(Float.class) || Contributor.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Contributor.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Contributor.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    Contributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Contributor.class);

                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Contributor'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Contributor'", e);
            }

            // Exactly one accepted candidate is required. With 0, the input fits neither
            // candidate. With 2, both accepted, and the exception message reads "2 classes match
            // result, expected 1".
            if (match == 1) {
                AudiobookContributorsResponseIncludedInner ret = new AudiobookContributorsResponseIncludedInner();
                // The match is stored through setActualInstance, so it is type-checked again
                // before the wrapper is returned.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for AudiobookContributorsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public AudiobookContributorsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null for this wrapper fails with a mapping error and never yields a null
            // value.
            throw new JsonMappingException(ctxt.getParser(), "AudiobookContributorsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // Maps each candidate's name to its class. When the class loads, the map is registered
        // with JSON as an unmodifiable view, and getSchemas returns this same map.
        schemas.put("AudiobookDelivery", AudiobookDelivery.class);
        schemas.put("Contributor", Contributor.class);
        JSON.registerDescendants(AudiobookContributorsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public AudiobookContributorsResponseIncludedInner() {
        // Creates an empty wrapper. The deserializer fills it only after it has found the single
        // match.
        super("oneOf", Boolean.FALSE);
    }

    public AudiobookContributorsResponseIncludedInner(AudiobookDelivery o) {
        super("oneOf", Boolean.FALSE);
        // The typed constructors also go through setActualInstance, so the check there applies to
        // them too.
        setActualInstance(o);
    }

    public AudiobookContributorsResponseIncludedInner(Contributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AudiobookContributorsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * AudiobookDelivery, Contributor
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Candidates are checked in a fixed order, AudiobookDelivery first and then Contributor.
        // The first one that JSON.isInstanceOf accepts stores the value, and each check gets its
        // own new HashSet.
        if (JSON.isInstanceOf(AudiobookDelivery.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Contributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // An object that neither check accepts is refused with an unchecked exception, and the
        // instance held before the call stays in place.
        throw new RuntimeException("Invalid instance type. Must be AudiobookDelivery, Contributor");
    }

    /**
     * Get the actual instance, which can be the following:
     * AudiobookDelivery, Contributor
     *
     * @return The actual instance (AudiobookDelivery, Contributor)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `AudiobookDelivery`. If the actual instance is not `AudiobookDelivery`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AudiobookDelivery`
     * @throws ClassCastException if the instance is not `AudiobookDelivery`
     */
    public AudiobookDelivery getAudiobookDelivery() throws ClassCastException {
        // A held null casts without error, so this returns null instead of throwing.
        return (AudiobookDelivery)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Contributor`. If the actual instance is not `Contributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Contributor`
     * @throws ClassCastException if the instance is not `Contributor`
     */
    public Contributor getContributor() throws ClassCastException {
        // As with the other getter, a held null is returned as null, and only a held
        // AudiobookDelivery causes ClassCastException.
        return (Contributor)super.getActualInstance();
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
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
        // A null prefix gives bare keys. Any other prefix nests the child keys in brackets after
        // it.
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

            // The child key shows which candidate is held: one_of_0 for AudiobookDelivery and
            // one_of_1 for Contributor. With the prefix "item", the child receives
            // "item[one_of_0]"; with a null prefix, it receives "one_of_0".
            if (getActualInstance() instanceof AudiobookDelivery) {
                if (getActualInstance() != null) {
                    joiner.add(((AudiobookDelivery)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
                }
                // The joiner holds only the child's output, so this returns that string unchanged.
                return joiner.toString();
            }
            if (getActualInstance() instanceof Contributor) {
                if (getActualInstance() != null) {
                    // Contributor keys use index 1, following the order of the candidates in
                    // setActualInstance.
                    joiner.add(((Contributor)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
                }
                return joiner.toString();
            }
            // Reached when nothing is held, because a null value fails both instanceof tests, and
            // this returns null, not an empty string.
            return null;
        }
}
