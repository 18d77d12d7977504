/*
 * Holds exactly one value that is either an Audiobook or an AudiobookContributor, and converts it
 * between JSON and Java. On input, the deserializer buffers the JSON as a tree and parses it
 * separately as each candidate. It keeps a result only if exactly one candidate accepts. On
 * output, the serializer emits the held object directly. Both the constructors and the
 * deserializer go through setActualInstance, which accepts only the two candidate types, and
 * toUrlQueryString passes the encoding down to the held candidate under an indexed key.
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

@JsonDeserialize(using = AudiobookDeliveriesResponseIncludedInner.AudiobookDeliveriesResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AudiobookDeliveriesResponseIncludedInner.AudiobookDeliveriesResponseIncludedInnerSerializer.class)
public class AudiobookDeliveriesResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Records candidate matches and rejections at FINER only, so trial parses that fail leave no
     * trace at the default logging level.
     */
    private static final Logger log = Logger.getLogger(AudiobookDeliveriesResponseIncludedInner.class.getName());

    /**
     * Emits the held Audiobook or AudiobookContributor in place of the wrapper, so the wrapper
     * adds no layer to the JSON.
     */
    public static class AudiobookDeliveriesResponseIncludedInnerSerializer extends StdSerializer<AudiobookDeliveriesResponseIncludedInner> {
        public AudiobookDeliveriesResponseIncludedInnerSerializer(Class<AudiobookDeliveriesResponseIncludedInner> t) {
            super(t);
        }

        public AudiobookDeliveriesResponseIncludedInnerSerializer() {
            // The handled type passed up is null; the binding to the wrapper comes from the class
            // annotation.
            this(null);
        }

        @Override
        public void serialize(AudiobookDeliveriesResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Chooses between the two candidates by parsing the input as each one and insisting on a
     * single success.
     */
    public static class AudiobookDeliveriesResponseIncludedInnerDeserializer extends StdDeserializer<AudiobookDeliveriesResponseIncludedInner> {
        public AudiobookDeliveriesResponseIncludedInnerDeserializer() {
            // The annotation makes Jackson create the deserializer through this no-arg
            // constructor, which sets the handled type to the wrapper.
            this(AudiobookDeliveriesResponseIncludedInner.class);
        }

        public AudiobookDeliveriesResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AudiobookDeliveriesResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Buffering the input as a tree lets both candidates parse the same data from its
            // beginning, which a forward-only parser could not offer twice.
            JsonNode tree = (JsonNode)jp.readValueAsTree();
            Object deserialized = null;
            // Coercion only affects scalar candidates; for object candidates it is read but has no
            // effect.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token of the buffered input, for example START_OBJECT, which only the
            // scalar checks use.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();

            // If Audiobook parsing throws for any reason, including inside getType(), the failure
            // is logged as a non-match and the AudiobookContributor trial still runs.
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Audiobook.class.equals(Integer.class) || Audiobook.class.equals(Long.class) || Audiobook.class.equals(Float.class) || Audiobook.class.equals(Double.class) || Audiobook.class.equals(Boolean.class) || Audiobook.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Audiobook.class.equals(Integer.class) || Audiobook.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Audiobook.class.equals(Float.class) || Audiobook.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Audiobook.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Audiobook.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // A fresh traverse of the tree is bound to Audiobook, and any binding failure
                    // falls through to the catch.
                    Audiobook potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Audiobook.class);

                    // Even a successful parse is kept only if its type is not the unknown default
                    // case.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        // match counts accepting candidates across both trials. deserialized keeps
                        // the most recent one, which matters only when the count is 1.
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Audiobook'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Audiobook'", e);
            }

            // Repeats the trial for AudiobookContributor without regard to the Audiobook result,
            // so input that both accept becomes an error and is not silently given to the first
            // candidate.
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (AudiobookContributor.class.equals(Integer.class) || AudiobookContributor.class.equals(Long.class) || AudiobookContributor.class.equals(Float.class) || AudiobookContributor.class.equals(Double.class) || AudiobookContributor.class.equals(Boolean.class) || AudiobookContributor.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((AudiobookContributor.class.equals(Integer.class) || AudiobookContributor.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((AudiobookContributor.class.equals(Float.class) || AudiobookContributor.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (AudiobookContributor.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (AudiobookContributor.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    AudiobookContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(AudiobookContributor.class);

                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'AudiobookContributor'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'AudiobookContributor'", e);
            }

            // A single match is required. For example, if neither candidate accepts, the message
            // says "0 classes match result, expected 1", and if both accept, it says 2.
            if (match == 1) {
                AudiobookDeliveriesResponseIncludedInner ret = new AudiobookDeliveriesResponseIncludedInner();
                // setActualInstance checks the parsed object's type once more before the wrapper
                // is returned.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for AudiobookDeliveriesResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public AudiobookDeliveriesResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // Rejects a JSON null for this wrapper with a mapping error, so a null never comes
            // back as the value.
            throw new JsonMappingException(ctxt.getParser(), "AudiobookDeliveriesResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // The name-to-class map of the candidates is registered with JSON as an unmodifiable view
        // as soon as the class loads, and getSchemas hands out the same map.
        schemas.put("Audiobook", Audiobook.class);
        schemas.put("AudiobookContributor", AudiobookContributor.class);
        JSON.registerDescendants(AudiobookDeliveriesResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public AudiobookDeliveriesResponseIncludedInner() {
        // Starts empty; the deserializer sets the value only after it has counted a single match.
        super("oneOf", Boolean.FALSE);
    }

    public AudiobookDeliveriesResponseIncludedInner(Audiobook o) {
        super("oneOf", Boolean.FALSE);
        // The typed constructors share the same check, so a constructed wrapper holds an accepted
        // type.
        setActualInstance(o);
    }

    public AudiobookDeliveriesResponseIncludedInner(AudiobookContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AudiobookDeliveriesResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * Audiobook, AudiobookContributor
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Audiobook is tested before AudiobookContributor, and the first type that
        // JSON.isInstanceOf accepts takes the value. Each test is given a new empty HashSet.
        if (JSON.isInstanceOf(Audiobook.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(AudiobookContributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any other object causes an unchecked exception and never reaches the base class, so the
        // previously held value is kept.
        throw new RuntimeException("Invalid instance type. Must be Audiobook, AudiobookContributor");
    }

    /**
     * Get the actual instance, which can be the following:
     * Audiobook, AudiobookContributor
     *
     * @return The actual instance (Audiobook, AudiobookContributor)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `Audiobook`. If the actual instance is not `Audiobook`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Audiobook`
     * @throws ClassCastException if the instance is not `Audiobook`
     */
    public Audiobook getAudiobook() throws ClassCastException {
        // When nothing is held, the cast of null succeeds and this returns null.
        return (Audiobook)super.getActualInstance();
    }

    /**
     * Get the actual instance of `AudiobookContributor`. If the actual instance is not `AudiobookContributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AudiobookContributor`
     * @throws ClassCastException if the instance is not `AudiobookContributor`
     */
    public AudiobookContributor getAudiobookContributor() throws ClassCastException {
        // Returns null when nothing is held, and throws ClassCastException only when an Audiobook
        // is held.
        return (AudiobookContributor)super.getActualInstance();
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
        // Without a prefix, the child keys are used bare. With a prefix, the child keys appear in
        // brackets after it.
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

            // The key index tells the two candidates apart: one_of_0 for Audiobook and one_of_1
            // for AudiobookContributor. For example, the prefix "data" gives the child
            // "data[one_of_0]", and a null prefix gives it "one_of_0".
            if (getActualInstance() instanceof Audiobook) {
                if (getActualInstance() != null) {
                    joiner.add(((Audiobook)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
                }
                // The joiner has exactly one part here, so the result is the child's own query
                // string.
                return joiner.toString();
            }
            if (getActualInstance() instanceof AudiobookContributor) {
                if (getActualInstance() != null) {
                    // Index 1 follows the position of AudiobookContributor as the second
                    // candidate.
                    joiner.add(((AudiobookContributor)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
                }
                return joiner.toString();
            }
            // When no value is held, null fails both instanceof tests and the method returns null,
            // not an empty string.
            return null;
        }
}
