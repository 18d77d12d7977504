/*
 * Wraps a value that must be exactly one of two model types, Album or MusicContributor, and
 * converts it to and from JSON through Jackson. The nested deserializer reads the input into a
 * tree, tries each candidate type against it, and accepts the result only when exactly one type
 * fits. The nested serializer writes the wrapped object directly, so the JSON carries no wrapper
 * layer. setActualInstance guards every assignment, whether it comes from the typed constructors
 * or from the deserializer, and the typed getters cast the stored value back. The static schemas
 * map names both candidates and is registered with JSON when the class is initialised.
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

@JsonDeserialize(using = MusicContributorAlbumRolesResponseIncludedInner.MusicContributorAlbumRolesResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = MusicContributorAlbumRolesResponseIncludedInner.MusicContributorAlbumRolesResponseIncludedInnerSerializer.class)
public class MusicContributorAlbumRolesResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Used only at FINER level, to trace which candidate types matched or failed during
     * deserialization.
     */
    private static final Logger log = Logger.getLogger(MusicContributorAlbumRolesResponseIncludedInner.class.getName());

    /**
     * Writes the held instance in place of the wrapper, so a wrapper around an Album serializes
     * exactly as that Album would on its own.
     */
    public static class MusicContributorAlbumRolesResponseIncludedInnerSerializer extends StdSerializer<MusicContributorAlbumRolesResponseIncludedInner> {
        public MusicContributorAlbumRolesResponseIncludedInnerSerializer(Class<MusicContributorAlbumRolesResponseIncludedInner> t) {
            super(t);
        }

        public MusicContributorAlbumRolesResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(MusicContributorAlbumRolesResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Hands the inner object back to the generator, so the concrete type's own
            // serialization decides the output shape.
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Chooses between the two candidate types by trial parsing, and rejects input that fits
     * neither or both.
     */
    public static class MusicContributorAlbumRolesResponseIncludedInnerDeserializer extends StdDeserializer<MusicContributorAlbumRolesResponseIncludedInner> {
        public MusicContributorAlbumRolesResponseIncludedInnerDeserializer() {
            this(MusicContributorAlbumRolesResponseIncludedInner.class);
        }

        public MusicContributorAlbumRolesResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public MusicContributorAlbumRolesResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The whole value is buffered as a tree so it can be re-read once per candidate,
            // because the parser stream itself can be consumed only once.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // The coercion setting only affects candidates that are scalar wrapper types, as
            // checked below.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            // Counts the candidates that parsed with a known type; the result is accepted only
            // when this ends at exactly 1.
            int match = 0;
            // The first token of the buffered value, for example START_OBJECT for a JSON object,
            // is used to decide whether a scalar candidate is worth trying.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Album
            try {
                // Album is a model class, not one of the scalar wrappers tested below, so that
                // condition is false and parsing is always attempted.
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
                    boolean didMatch = false;
                    // Each candidate gets a fresh traversal of the tree, because the earlier
                    // traversal has already been consumed.
                    Album potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Album.class);
                    // A parse counts only when its type value is not the unknown default. If
                    // getType() returns null, the call throws and the catch below treats the
                    // candidate as no match.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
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
                // This is the same trial as for Album. If both candidates succeed, match reaches 2
                // and the input is rejected as ambiguous.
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
                    MusicContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributor.class);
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
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicContributor'", e);
            }

            // With exactly one match the parsed object is wrapped. With 0 matches, for example a
            // type value that neither model recognises, or with 2 matches, the IOException below
            // reports the count.
            if (match == 1) {
                MusicContributorAlbumRolesResponseIncludedInner ret = new MusicContributorAlbumRolesResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for MusicContributorAlbumRolesResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public MusicContributorAlbumRolesResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is refused outright, instead of producing a null or empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "MusicContributorAlbumRolesResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // The keys are the schema names of the oneOf, and they are inserted before registration so
        // that JSON receives both entries.
        schemas.put("Album", Album.class);
        schemas.put("MusicContributor", MusicContributor.class);
        // Registration runs once, when the class is first initialised, and hands over a read-only
        // view of the map.
        JSON.registerDescendants(MusicContributorAlbumRolesResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Starts with no instance set; the deserializer uses this constructor and then calls
     * setActualInstance.
     */
    public MusicContributorAlbumRolesResponseIncludedInner() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * The typed constructors go through setActualInstance, so the same type check applies to them.
     */
    public MusicContributorAlbumRolesResponseIncludedInner(Album o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorAlbumRolesResponseIncludedInner(MusicContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }



    @Override
    public Map<String, Class<?>> getSchemas() {
        return MusicContributorAlbumRolesResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * Album, MusicContributor
     * <p>
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Album is tested first, and the first type that matches stores the instance and returns.
        if (JSON.isInstanceOf(Album.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicContributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any other type is refused with an unchecked exception, and the previously held instance
        // stays in place.
        throw new RuntimeException("Invalid instance type. Must be Album, MusicContributor");
    }

    /**
     * Get the actual instance, which can be the following:
     * Album, MusicContributor
     *
     * @return The actual instance (Album, MusicContributor)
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
        // If nothing is held, the null casts without error, so this returns null.
        return (Album) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributor`. If the actual instance is not `MusicContributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributor`
     * @throws ClassCastException if the instance is not `MusicContributor`
     */
    public MusicContributor getMusicContributor() throws ClassCastException {
        // This mirrors getAlbum: it returns null when nothing is held and throws when an Album is
        // held.
        return (MusicContributor) super.getActualInstance();
    }

    /**
     * Create a string containing the query parameters
     */
    public String toUrlQueryString() {
        // A null prefix selects the flat form style, in which keys carry no brackets.
        return this.toUrlQueryString(null);
    }

    /**
     * Create a string containing the query parameters
     */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // With the prefix "included", the prefix becomes "included[" and the suffix "]", so the
        // nested keys take the form "included[one_of_0]".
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
        // check for `instanceof` the sub-schemas in `oneOf`
        if ((getActualInstance() instanceof MusicContributor)) {
            if (getActualInstance() != null) {
                joiner.add(((MusicContributor)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        if ((getActualInstance() instanceof Album)) {
            if (getActualInstance() != null) {
                joiner.add(((Album)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        // Reaching this line means no instance is held, and the result is then null rather than an
        // empty string.
        return null;
    }
}
