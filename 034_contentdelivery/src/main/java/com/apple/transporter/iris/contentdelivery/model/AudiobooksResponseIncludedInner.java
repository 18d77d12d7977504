/*
 * Wraps one value that can be an AudiobookContributor, a MusicGenre or a Provider, and lets
 * Jackson read and write it as that inner object. The deserializer reads the input once as a tree
 * and re-parses it as each of the three types in turn. It counts the parses that succeed with a
 * type that is not the unknown default case, and it accepts the input only when exactly one
 * counts. Both the deserializer and the typed constructors store the value through
 * setActualInstance, which rejects any other type. The static schemas map is handed to JSON when
 * the class loads, and toUrlQueryString passes the held value an index-based key.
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
 * AudiobooksResponseIncludedInner
 */
@JsonDeserialize(using = AudiobooksResponseIncludedInner.AudiobooksResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AudiobooksResponseIncludedInner.AudiobooksResponseIncludedInnerSerializer.class)
public class AudiobooksResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Logs at FINER only, recording for each candidate type whether the input matched it or why
     * parsing failed.
     */
    private static final Logger log = Logger.getLogger(AudiobooksResponseIncludedInner.class.getName());

    /**
     * Writes the held instance in place of the wrapper, so the JSON output has the shape of the
     * inner object with no enclosing field.
     */
    public static class AudiobooksResponseIncludedInnerSerializer extends StdSerializer<AudiobooksResponseIncludedInner> {
        public AudiobooksResponseIncludedInnerSerializer(Class<AudiobooksResponseIncludedInner> t) {
            super(t);
        }

        public AudiobooksResponseIncludedInnerSerializer() {
            // Jackson needs this no-argument form to build the serializer named in the
            // @JsonSerialize annotation.
            this(null);
        }

        @Override
        public void serialize(AudiobooksResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class AudiobooksResponseIncludedInnerDeserializer extends StdDeserializer<AudiobooksResponseIncludedInner> {
        public AudiobooksResponseIncludedInnerDeserializer() {
            this(AudiobooksResponseIncludedInner.class);
        }

        public AudiobooksResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AudiobooksResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // The whole input is buffered as a tree because the parser can be consumed only once,
            // while each candidate below re-reads the data from the start through tree.traverse.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // This coercion setting is consulted only when a candidate type is a scalar wrapper
            // such as Integer or String.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // First token of the input, for example START_OBJECT for a JSON object; only the
            // scalar checks below use it.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize AudiobookContributor
            try {
                // AudiobookContributor is a model class and none of Integer, Long, Float, Double,
                // Boolean or String, so the guard below is false and attemptParsing stays true;
                // parsing is always attempted.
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
                    // A mismatch or malformed input throws here, and the catch below logs it and
                    // moves on to the next candidate instead of failing the whole read.
                    AudiobookContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(AudiobookContributor.class);
                    boolean didMatch = false;
                    // A parse counts as a match only when its type is a recognized value; an
                    // object that parses but carries an unrecognized type does not raise match.
                    if (!potentialMatch.getType().isUnknownDefaultCase()){
                        deserialized = potentialMatch;
                        // match counts every candidate that succeeds, while deserialized keeps
                        // only the latest one; that is harmless because any count other than 1 is
                        // rejected below.
                        match++;
                        didMatch = true;
                    }

                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'AudiobookContributor'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER,"Input data does not match schema 'AudiobookContributor'", e);
            }

            // deserialize MusicGenre
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicGenre.class.equals(Integer.class) || MusicGenre.class.equals(Long.class) || MusicGenre.class.equals(Float.class) || MusicGenre.class.equals(Double.class) || MusicGenre.class.equals(Boolean.class) || MusicGenre.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicGenre.class.equals(Integer.class) || MusicGenre.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicGenre.class.equals(Float.class) || MusicGenre.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicGenre.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicGenre.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // Same steps as for AudiobookContributor; a success here overwrites any
                    // earlier value in deserialized.
                    MusicGenre potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicGenre.class);
                    boolean didMatch = false;
                    if (!potentialMatch.getType().isUnknownDefaultCase()){
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }

                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicGenre'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER,"Input data does not match schema 'MusicGenre'", e);
            }

            // deserialize Provider
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Provider.class.equals(Integer.class) || Provider.class.equals(Long.class) || Provider.class.equals(Float.class) || Provider.class.equals(Double.class) || Provider.class.equals(Boolean.class) || Provider.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Provider.class.equals(Integer.class) || Provider.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Provider.class.equals(Float.class) || Provider.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Provider.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Provider.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    Provider potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Provider.class);
                    boolean didMatch = false;
                    // Example: if the tree parses with a known type as both MusicGenre and
                    // Provider, match ends at 2 and the read fails with "2 classes match result,
                    // expected 1".
                    if (!potentialMatch.getType().isUnknownDefaultCase()){
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }

                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Provider'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER,"Input data does not match schema 'Provider'", e);
            }

            AudiobooksResponseIncludedInner ret = new AudiobooksResponseIncludedInner();
            // Zero matches, where every parse threw or gave an unknown type, and two or more
            // matches both end in an IOException, so only an unambiguous input yields a wrapper.
            if (match == 1) {
                ret.setActualInstance(deserialized);
            } else {
                throw new IOException(String.format("Failed deserialization for AudiobooksResponseIncludedInner: %d classes match result, expected 1", match));
            }

            return ret;
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public AudiobooksResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // Jackson calls this for a JSON null token instead of deserialize, so a null entry
            // raises an error instead of producing a wrapper with no instance.
            throw new JsonMappingException(ctxt.getParser(), "AudiobooksResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // Keys are the schema names and values are the classes that the deserializer tries.
        schemas.put("AudiobookContributor", AudiobookContributor.class);
        schemas.put("MusicGenre", MusicGenre.class);
        schemas.put("Provider", Provider.class);
        // Runs once, at class initialization, passing a read-only view of the candidate map to
        // JSON.registerDescendants under this wrapper class.
        JSON.registerDescendants(AudiobooksResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Leaves the actual instance unset; the deserializer fills it through setActualInstance after
     * a single match.
     */
    public AudiobooksResponseIncludedInner() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Each typed constructor routes through setActualInstance, so the same type check applies as
     * for values set later.
     */
    public AudiobooksResponseIncludedInner(AudiobookContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AudiobooksResponseIncludedInner(MusicGenre o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AudiobooksResponseIncludedInner(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AudiobooksResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * AudiobookContributor, MusicGenre, Provider
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // Checks run in a fixed order and the first passing check stores the instance unchanged
        // through the superclass.
        if (JSON.isInstanceOf(AudiobookContributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicGenre.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Provider.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Reached when no check passes; the superclass setter is never called, so any previously
        // held instance is kept.
        throw new RuntimeException("Invalid instance type. Must be AudiobookContributor, MusicGenre, Provider");
    }

    /**
     * Get the actual instance, which can be the following:
     * AudiobookContributor, MusicGenre, Provider
     *
     * @return The actual instance (AudiobookContributor, MusicGenre, Provider)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `AudiobookContributor`. If
     * the actual instance is not `AudiobookContributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AudiobookContributor`
     * @throws ClassCastException if the instance is not `AudiobookContributor`
     */
    public AudiobookContributor getAudiobookContributor() throws ClassCastException {
        // Casting null gives null, so this returns null when no instance is set, and throws
        // ClassCastException when a MusicGenre or Provider is held.
        return (AudiobookContributor)super.getActualInstance();
    }
    /**
     * Get the actual instance of `MusicGenre`. If
     * the actual instance is not `MusicGenre`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicGenre`
     * @throws ClassCastException if the instance is not `MusicGenre`
     */
    public MusicGenre getMusicGenre() throws ClassCastException {
        return (MusicGenre)super.getActualInstance();
    }
    /**
     * Get the actual instance of `Provider`. If
     * the actual instance is not `Provider`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Provider`
     * @throws ClassCastException if the instance is not `Provider`
     */
    public Provider getProvider() throws ClassCastException {
        return (Provider)super.getActualInstance();
    }

    public String toUrlQueryString() {
        // A null prefix selects the form style, where keys are passed down bare.
        return toUrlQueryString(null);
    }

    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            // With prefix "p" the key handed to the held value becomes "p[one_of_0]"; without a
            // prefix it is just "one_of_0".
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // check for `instanceof` the sub-schemas of AudiobooksResponseIncludedInner: AudiobookContributor, MusicGenre, Provider
        if (getActualInstance() instanceof AudiobookContributor) {
            if (getActualInstance() != null) {
                joiner.add(((AudiobookContributor)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof Provider) {
            if (getActualInstance() != null) {
                joiner.add(((Provider)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicGenre) {
            if (getActualInstance() != null) {
                joiner.add(((MusicGenre)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        // Reached when the actual instance is null, for example before anything is set, because
        // instanceof is false for null; callers get null here rather than an empty string.
        return null;
    }


}
