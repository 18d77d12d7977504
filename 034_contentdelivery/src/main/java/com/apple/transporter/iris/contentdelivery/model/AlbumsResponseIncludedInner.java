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

@JsonDeserialize(using = AlbumsResponseIncludedInner.AlbumsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AlbumsResponseIncludedInner.AlbumsResponseIncludedInnerSerializer.class)
public class AlbumsResponseIncludedInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(AlbumsResponseIncludedInner.class.getName());

    public static class AlbumsResponseIncludedInnerSerializer extends StdSerializer<AlbumsResponseIncludedInner> {
        public AlbumsResponseIncludedInnerSerializer(Class<AlbumsResponseIncludedInner> t) {
            super(t);
        }

        public AlbumsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(AlbumsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Only the wrapped variant is written, with no wrapper object or discriminator around
            // it. As a result, output from this serializer reads back through the match-counting
            // deserializer above.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class AlbumsResponseIncludedInnerDeserializer extends StdDeserializer<AlbumsResponseIncludedInner> {
        public AlbumsResponseIncludedInnerDeserializer() {
            this(AlbumsResponseIncludedInner.class);
        }

        public AlbumsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AlbumsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is buffered as a tree so that it can be replayed against all six variants.
            // Every variant is tried even after an earlier one matches, because the match count
            // must reflect every candidate.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // This is read once from the caller's mapper configuration. It decides whether scalar
            // variants may accept tokens of a different JSON type.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token of the buffered tree is used only by the scalar-coercion checks
            // below. Each variant re-traverses the same tree because a parser can be read only
            // once.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize AlbumLocalization
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (AlbumLocalization.class.equals(Integer.class) || AlbumLocalization.class.equals(Long.class) || AlbumLocalization.class.equals(Float.class) || AlbumLocalization.class.equals(Double.class) || AlbumLocalization.class.equals(Boolean.class) || AlbumLocalization.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((AlbumLocalization.class.equals(Integer.class) || AlbumLocalization.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((AlbumLocalization.class.equals(Float.class) || AlbumLocalization.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (AlbumLocalization.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (AlbumLocalization.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // try to parse the token tree as AlbumLocalization
                    AlbumLocalization potentialMatch = tree.traverse(jp.getCodec()).readValueAs(AlbumLocalization.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        // If a later variant also matches, this value is overwritten, but the
                        // count of two or more makes the result fail anyway, so the overwrite
                        // never leaks out.
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'AlbumLocalization'");
                    }
                }
            } catch (Exception e) {
                log.log(Level.FINER, "Input data does not match schema 'AlbumLocalization'", e);
            }
            // deserialize Flag
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Flag.class.equals(Integer.class) || Flag.class.equals(Long.class) || Flag.class.equals(Float.class) || Flag.class.equals(Double.class) || Flag.class.equals(Boolean.class) || Flag.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Flag.class.equals(Integer.class) || Flag.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Flag.class.equals(Float.class) || Flag.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Flag.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Flag.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // try to parse the token tree as Flag
                    Flag potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Flag.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Flag'");
                    }
                }
            } catch (Exception e) {
                log.log(Level.FINER, "Input data does not match schema 'Flag'", e);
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
                    boolean didMatch = false;
                    // try to parse the token tree as MusicContributor
                    MusicContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributor.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicContributor'");
                    }
                }
            } catch (Exception e) {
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
                    boolean didMatch = false;
                    // try to parse the token tree as MusicGenre
                    MusicGenre potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicGenre.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicGenre'");
                    }
                }
            } catch (Exception e) {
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
                    boolean didMatch = false;
                    // try to parse the token tree as Provider
                    Provider potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Provider.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Provider'");
                    }
                }
            } catch (Exception e) {
                log.log(Level.FINER, "Input data does not match schema 'Provider'", e);
            }
            // deserialize Song
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Song.class.equals(Integer.class) || Song.class.equals(Long.class) || Song.class.equals(Float.class) || Song.class.equals(Double.class) || Song.class.equals(Boolean.class) || Song.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Song.class.equals(Integer.class) || Song.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Song.class.equals(Float.class) || Song.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Song.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Song.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // try to parse the token tree as Song
                    Song potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Song.class);
                    // only use as actual instance if we didn't find an unknown type
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Song'");
                    }
                }
            } catch (Exception e) {
                log.log(Level.FINER, "Input data does not match schema 'Song'", e);
            }

            // Deserialization succeeds only when exactly one variant accepted the input. Zero
            // matches means no variant parsed or every candidate had an unknown type, and two or
            // more means the input is ambiguous; both cases throw, and the count in the message
            // tells them apart.
            if (match == 1) {
                AlbumsResponseIncludedInner ret = new AlbumsResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for AlbumsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public AlbumsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null never becomes an empty wrapper. It fails here with a mapping error tied
            // to the current parser position.
            throw new JsonMappingException(ctxt.getParser(), "AlbumsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    public AlbumsResponseIncludedInner() {
        // Every constructor declares the "oneOf" composition and passes FALSE as the second
        // argument. The typed constructors then route through the checking setter, so a wrapper
        // never holds an unlisted type.
        super("oneOf", Boolean.FALSE);
    }

    public AlbumsResponseIncludedInner(AlbumLocalization o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AlbumsResponseIncludedInner(Flag o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AlbumsResponseIncludedInner(MusicContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AlbumsResponseIncludedInner(MusicGenre o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AlbumsResponseIncludedInner(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AlbumsResponseIncludedInner(Song o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        schemas.put("AlbumLocalization", AlbumLocalization.class);
        schemas.put("Flag", Flag.class);
        schemas.put("MusicContributor", MusicContributor.class);
        schemas.put("MusicGenre", MusicGenre.class);
        schemas.put("Provider", Provider.class);
        schemas.put("Song", Song.class);
        JSON.registerDescendants(AlbumsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AlbumsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * AlbumLocalization, Flag, MusicContributor, MusicGenre, Provider, Song
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        if (JSON.isInstanceOf(AlbumLocalization.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Flag.class, instance, new HashSet<Class<?>>())) {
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

        if (JSON.isInstanceOf(Song.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any other object is rejected with an unchecked exception rather than being stored.
        // Whether null passes depends on JSON.isInstanceOf.
        throw new RuntimeException("Invalid instance type. Must be AlbumLocalization, Flag, MusicContributor, MusicGenre, Provider, Song");
    }

    /**
     * Get the actual instance, which can be the following:
     * AlbumLocalization, Flag, MusicContributor, MusicGenre, Provider, Song
     *
     * @return The actual instance (AlbumLocalization, Flag, MusicContributor, MusicGenre, Provider, Song)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `AlbumLocalization`. If the actual instance is not `AlbumLocalization`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AlbumLocalization`
     * @throws ClassCastException if the instance is not `AlbumLocalization`
     */
    public AlbumLocalization getAlbumLocalization() throws ClassCastException {
        return (AlbumLocalization)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Flag`. If the actual instance is not `Flag`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Flag`
     * @throws ClassCastException if the instance is not `Flag`
     */
    public Flag getFlag() throws ClassCastException {
        return (Flag)super.getActualInstance();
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
     * Get the actual instance of `Song`. If the actual instance is not `Song`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Song`
     * @throws ClassCastException if the instance is not `Song`
     */
    public Song getSong() throws ClassCastException {
        return (Song)super.getActualInstance();
    }


    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        // A null prefix selects the flat form-style encoding rather than the bracketed deepObject
        // encoding.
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

        // check for `instanceof` the sub-schemas of the oneOf that are not enum's
        if (getActualInstance() instanceof AlbumLocalization) {

            // This test always passes, because instanceof already excluded null. The joiner
            // therefore always receives exactly one part, and no "&" appears at this level.
            if (getActualInstance() != null) {
                joiner.add(((AlbumLocalization)getActualInstance()).toUrlQueryString(prefix +  "one_of_0" + suffix));
            }

            return joiner.toString();
        }
        if (getActualInstance() instanceof Provider) {

            if (getActualInstance() != null) {
                joiner.add(((Provider)getActualInstance()).toUrlQueryString(prefix +  "one_of_1" + suffix));
            }

            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicContributor) {

            if (getActualInstance() != null) {
                joiner.add(((MusicContributor)getActualInstance()).toUrlQueryString(prefix +  "one_of_2" + suffix));
            }

            return joiner.toString();
        }
        if (getActualInstance() instanceof Song) {

            if (getActualInstance() != null) {
                joiner.add(((Song)getActualInstance()).toUrlQueryString(prefix +  "one_of_3" + suffix));
            }

            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicGenre) {

            if (getActualInstance() != null) {
                joiner.add(((MusicGenre)getActualInstance()).toUrlQueryString(prefix +  "one_of_4" + suffix));
            }

            return joiner.toString();
        }
        if (getActualInstance() instanceof Flag) {

            if (getActualInstance() != null) {
                joiner.add(((Flag)getActualInstance()).toUrlQueryString(prefix +  "one_of_5" + suffix));
            }

            return joiner.toString();
        }

        // When no variant is set, the result is null rather than an empty string. Callers that
        // concatenate the result must handle that case.
        return null;
    }
}
