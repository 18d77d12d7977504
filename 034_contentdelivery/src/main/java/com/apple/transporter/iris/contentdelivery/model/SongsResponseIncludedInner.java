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
 * SongsResponseIncludedInner
 */
@JsonDeserialize(using = SongsResponseIncludedInner.SongsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = SongsResponseIncludedInner.SongsResponseIncludedInnerSerializer.class)
public class SongsResponseIncludedInner  extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(SongsResponseIncludedInner.class.getName());

    /**
     * This serializer writes only the wrapped instance, so the JSON carries no wrapper level.
     * Reading that output back goes through the match-exactly-one rule in the deserializer.
     */
    public static class SongsResponseIncludedInnerSerializer extends StdSerializer<SongsResponseIncludedInner> {
        public SongsResponseIncludedInnerSerializer(Class<SongsResponseIncludedInner> t) {
            super(t);
        }

        public SongsResponseIncludedInnerSerializer() {
            // A null handled type is passed on to StdSerializer. The wrapped value is serialized
            // by its own runtime class anyway.
            this(null);
        }

        @Override
        public void serialize(SongsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class SongsResponseIncludedInnerDeserializer extends StdDeserializer<SongsResponseIncludedInner> {
        public SongsResponseIncludedInnerDeserializer() {
            this(SongsResponseIncludedInner.class);
        }

        public SongsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public SongsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is buffered as a tree because every candidate below needs its own fresh
            // traversal. A single parser stream could only be consumed once.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // This flag is read once, but it only affects the scalar checks below, and none of the
            // five candidate classes is a scalar type.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            // This counts how many candidate schemas accept the input. Exactly one must match, so
            // input that fits two schemas is rejected instead of being resolved by order.
            int match = 0;
            // This is the first token of the buffered value, used only by the scalar checks. For
            // an object payload it is START_OBJECT.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Album
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Album.class.equals(Integer.class) || Album.class.equals(Long.class) || Album.class.equals(Float.class) || Album.class.equals(Double.class) || Album.class.equals(Boolean.class) || Album.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Album.class.equals(Integer.class) || Album.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Album.class.equals(Float.class) || Album.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Album.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Album.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    Boolean didMatch = false;
                    Album potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Album.class);
                    // validate enums, if any
                        if (!potentialMatch.getType().isUnknownDefaultCase()) {
        // A later match overwrites deserialized, but the count check after all attempts still
        // rejects the result when more than one schema matched.
        deserialized = potentialMatch; match++; didMatch = true;
    }

                    // deserialization successful, note match and matched class
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Album'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Album'", e);
            }
            // deserialize MusicContributor
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicContributor.class.equals(Integer.class) || MusicContributor.class.equals(Long.class) || MusicContributor.class.equals(Float.class) || MusicContributor.class.equals(Double.class) || MusicContributor.class.equals(Boolean.class) || MusicContributor.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicContributor.class.equals(Integer.class) || MusicContributor.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicContributor.class.equals(Float.class) || MusicContributor.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicContributor.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicContributor.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    Boolean didMatch = false;
                    MusicContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributor.class);
                    // validate enums, if any
                        if (!potentialMatch.getType().isUnknownDefaultCase()) {
        deserialized = potentialMatch; match++; didMatch = true;
    }

                    // deserialization successful, note match and matched class
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicContributor'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicContributor'", e);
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
                    Boolean didMatch = false;
                    MusicGenre potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicGenre.class);
                    // validate enums, if any
                        if (!potentialMatch.getType().isUnknownDefaultCase()) {
        deserialized = potentialMatch; match++; didMatch = true;
    }

                    // deserialization successful, note match and matched class
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicGenre'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicGenre'", e);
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
                    Boolean didMatch = false;
                    Provider potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Provider.class);
                    // validate enums, if any
                        if (!potentialMatch.getType().isUnknownDefaultCase()) {
        deserialized = potentialMatch; match++; didMatch = true;
    }

                    // deserialization successful, note match and matched class
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Provider'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Provider'", e);
            }
            // deserialize SongTranslation
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (SongTranslation.class.equals(Integer.class) || SongTranslation.class.equals(Long.class) || SongTranslation.class.equals(Float.class) || SongTranslation.class.equals(Double.class) || SongTranslation.class.equals(Boolean.class) || SongTranslation.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((SongTranslation.class.equals(Integer.class) || SongTranslation.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((SongTranslation.class.equals(Float.class) || SongTranslation.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (SongTranslation.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (SongTranslation.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    Boolean didMatch = false;
                    SongTranslation potentialMatch = tree.traverse(jp.getCodec()).readValueAs(SongTranslation.class);
                    // validate enums, if any
                        if (!potentialMatch.getType().isUnknownDefaultCase()) {
        deserialized = potentialMatch; match++; didMatch = true;
    }

                    // deserialization successful, note match and matched class
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'SongTranslation'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'SongTranslation'", e);
            }

            // A count of zero means no schema accepted the input, and a count of two or more means
            // the input is ambiguous. Both cases end in the IOException below, whose message
            // carries the count. For example, if Album and Provider both parse with known types,
            // the message reports 2.
            if (match == 1) {
            SongsResponseIncludedInner ret = new SongsResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for SongsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public SongsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is refused outright instead of yielding a wrapper with no instance, so a
            // deserialized wrapper always holds a value.
            throw new JsonMappingException(ctxt.getParser(), "SongsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // The keys are the schema names used in the oneOf. Keep this map in step with the
        // deserializer attempts and setActualInstance, or registration and parsing will disagree.
        schemas.put("Album", Album.class);
        schemas.put("MusicContributor", MusicContributor.class);
        schemas.put("MusicGenre", MusicGenre.class);
        schemas.put("Provider", Provider.class);
        schemas.put("SongTranslation", SongTranslation.class);
        // JSON receives a read-only view of this map. Entries put into the public map later are
        // still visible through that view.
        JSON.registerDescendants(SongsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public SongsResponseIncludedInner() {
        // Every constructor tags the wrapper as a "oneOf" composition.
        super("oneOf", Boolean.FALSE);
    }

    public SongsResponseIncludedInner(Album o) {
        super("oneOf", Boolean.FALSE);
        // Each typed constructor goes through setActualInstance, so the same type check applies as
        // for a later set.
        setActualInstance(o);
    }

    public SongsResponseIncludedInner(MusicContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public SongsResponseIncludedInner(MusicGenre o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public SongsResponseIncludedInner(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public SongsResponseIncludedInner(SongTranslation o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return SongsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * Album, MusicContributor, MusicGenre, Provider, SongTranslation
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
        @Override
    public void setActualInstance(Object instance) {
            // The checks run in this order and the first type that accepts the instance wins.
            // Anything else reaches the RuntimeException below.
            if (JSON.isInstanceOf(Album.class, instance, new HashSet<Class<?>>())) {
                super.setActualInstance(instance);

                return;
            }
        
            if (JSON.isInstanceOf(MusicContributor.class, instance, new HashSet<Class<?>>())) {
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
        
            if (JSON.isInstanceOf(SongTranslation.class, instance, new HashSet<Class<?>>())) {
                super.setActualInstance(instance);

                return;
            }
        
        // This is an unchecked exception, so callers passing an unsupported type get no
        // compile-time warning.
        throw new RuntimeException("Invalid instance type. Must be Album, MusicContributor, MusicGenre, Provider, SongTranslation");
    }

    /**
     * Get the actual instance, which can be the following:
     * Album, MusicContributor, MusicGenre, Provider, SongTranslation
     *
     * @return The actual instance (Album, MusicContributor, MusicGenre, Provider, SongTranslation)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `Album`. If the actual instance is not `Album`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Album`
     * @throws ClassCastException if the instance is not `Album`
     */
    public Album getAlbum() throws ClassCastException {
        // The cast fails with ClassCastException when a different schema is held.
        return (Album)super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributor`. If the actual instance is not `MusicContributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributor`
     * @throws ClassCastException if the instance is not `MusicContributor`
     */
    public MusicContributor getMusicContributor() throws ClassCastException {
        return (MusicContributor)super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicGenre`. If the actual instance is not `MusicGenre`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicGenre`
     * @throws ClassCastException if the instance is not `MusicGenre`
     */
    public MusicGenre getMusicGenre() throws ClassCastException {
        return (MusicGenre)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Provider`. If the actual instance is not `Provider`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Provider`
     * @throws ClassCastException if the instance is not `Provider`
     */
    public Provider getProvider() throws ClassCastException {
        return (Provider)super.getActualInstance();
    }

    /**
     * Get the actual instance of `SongTranslation`. If the actual instance is not `SongTranslation`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `SongTranslation`
     * @throws ClassCastException if the instance is not `SongTranslation`
     */
    public SongTranslation getSongTranslation() throws ClassCastException {
        return (SongTranslation)super.getActualInstance();
    }




    /**
    * Convert the instance into URL query string.
    *
    * @return URL query string
    */
    public String toUrlQueryString() {
        // A null prefix selects the top-level form with no brackets.
        return toUrlQueryString(null);
    }

    /**
    * Convert the instance into URL query string.
    *
    * @param prefix prefix of the query string
    * @return URL query string
    */
    public String toUrlQueryString(String prefix) {
        // With a null prefix, every part stays empty and the keys are emitted at top level.
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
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

        // check to see if it's a composed schema (allOf, anyOf, oneOf)
        Object instance = this.getActualInstance();



        // The one_of index numbers follow the order of these branches, not the order of the
        // schemas map: SongTranslation is 0, MusicGenre is 1, Provider is 2, Album is 3 and
        // MusicContributor is 4. Reordering the branches changes the generated keys.
        if (instance instanceof SongTranslation) {
        // This inner null test can only pass, because instanceof above is already false for null.
        if (getActualInstance() != null) {
            joiner.add(((SongTranslation)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
        }
        // Each branch returns right away, so only one member's fields are ever emitted.
        return joiner.toString();
    }


        if (instance instanceof MusicGenre) {
        if (getActualInstance() != null) {
            joiner.add(((MusicGenre)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
        }
        return joiner.toString();
    }


        if (instance instanceof Provider) {
        if (getActualInstance() != null) {
            joiner.add(((Provider)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
        }
        return joiner.toString();
    }


        if (instance instanceof Album) {
        if (getActualInstance() != null) {
            joiner.add(((Album)getActualInstance()).toUrlQueryString(prefix + "one_of_3" + suffix));
        }
        return joiner.toString();
    }


        if (instance instanceof MusicContributor) {
        if (getActualInstance() != null) {
            joiner.add(((MusicContributor)getActualInstance()).toUrlQueryString(prefix + "one_of_4" + suffix));
        }
        return joiner.toString();
    }



    // This is reached when no instance is set. The result is null, not an empty string, so callers
    // must handle null.
    return null;
    }


}
