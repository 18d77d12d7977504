/*
 * Holds one value drawn from eight model types (Album, MusicContributor,
 * MusicContributorAlbumRole, MusicContributorLocalization, MusicContributorSongRole, MusicGenre,
 * MusicProvider, Song) and moves it to and from JSON through custom Jackson hooks. The
 * deserializer reads the input into a tree once, tries every type against that tree, and accepts
 * the result only when exactly one type fits. The serializer writes the held value with no wrapper
 * layer around it. setActualInstance decides what may be stored, and the typed getters cast the
 * stored value back. A static name-to-class map lists the eight choices and is handed to the JSON
 * helper when the class loads, and toUrlQueryString renders the held value as query parameters.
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
 * Album, MusicContributor, MusicContributorAlbumRole, MusicContributorLocalization, MusicContributorSongRole, MusicGenre, MusicProvider, Song
 */
@JsonDeserialize(using = MusicContributorsResponseIncludedInner.MusicContributorsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = MusicContributorsResponseIncludedInner.MusicContributorsResponseIncludedInnerSerializer.class)
public class MusicContributorsResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Shared by every deserialization attempt; each candidate logs its outcome at FINER, so these
     * traces appear only when that level is enabled for this class's logger name.
     */
    private static final Logger log = Logger.getLogger(MusicContributorsResponseIncludedInner.class.getName());

    public static class MusicContributorsResponseIncludedInnerSerializer extends StdSerializer<MusicContributorsResponseIncludedInner> {
        /**
         * Passes the handled type up to StdSerializer unchanged.
         */
        public MusicContributorsResponseIncludedInnerSerializer(Class<MusicContributorsResponseIncludedInner> t) {
            super(t);
        }

        /**
         * No-argument form, which Jackson can instantiate from the annotation; it passes null as
         * the handled type.
         */
        public MusicContributorsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(MusicContributorsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Hands the held object back to the generator, so that object's own Jackson mapping
            // decides the output rather than this wrapper.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class MusicContributorsResponseIncludedInnerDeserializer extends StdDeserializer<MusicContributorsResponseIncludedInner> {
        /**
         * No-argument form usable from the annotation; it fixes the handled type to this wrapper
         * class.
         */
        public MusicContributorsResponseIncludedInnerDeserializer() {
            this(MusicContributorsResponseIncludedInner.class);
        }

        public MusicContributorsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        /**
         * Returns a wrapper only when exactly one candidate both parses and reports a type value
         * that is not the unknown default case; zero or several matches end in an IOException.
         * Each attempt sits in its own try block, so a failing candidate never stops the ones
         * after it.
         */
        @Override
        public MusicContributorsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // deserialize into a tree first so that multiple passes are possible
            JsonNode tree = jp.readValueAsTree();
            // Holds the most recent successful candidate; once the count is checked to be 1, this
            // is the only one.
            Object deserialized = null;
            // Read from the context once and reused by the scalar guard in all eight blocks below.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            // Counts candidates that parsed and passed the type check; the final accept-or-fail
            // decision rests on this count alone.
            int match = 0;
            // First token of the input, e.g. START_OBJECT for a JSON object or VALUE_STRING for a
            // bare string; the guards compare it against scalar token kinds.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // First candidate: Album. Each of the eight blocks follows the same steps and differs
            // only in the target class and log text.
            try {
                // Album
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Album.class.equals(Integer.class) || Album.class.equals(Long.class) || Album.class.equals(Float.class) || Album.class.equals(Double.class) || Album.class.equals(Boolean.class) || Album.class.equals(String.class)) {
                    // The guard only changes anything when the candidate is a boxed number,
                    // Boolean or String. For any other class attemptParsing keeps its true value
                    // and parsing is tried. With coercion on, a scalar candidate is tried on any
                    // token.
                    attemptParsing = typeCoercion;
                    // With coercion off, a scalar candidate is tried only when the token already
                    // has the matching kind. For example, an Integer or Long target needs
                    // VALUE_NUMBER_INT, so a quoted "5" would be skipped.
                    if (!attemptParsing) {
                        attemptParsing |= ((Album.class.equals(Integer.class) || Album.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Album.class.equals(Float.class) || Album.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Album.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Album.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Every candidate gets a fresh parser over the same cached tree, because a
                    // parser is used up as it reads; reading from jp again would leave nothing for
                    // the later types.
                    Album potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Album.class);
                    // Parsing alone is not enough: the result counts only when its type value is
                    // not the unknown default case. If getType() returned null, the call here
                    // would throw, and the catch turns that into a non-match.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        // Overwrites any earlier candidate; if more than one type matches, the
                        // stored value is discarded anyway because the count ends above 1.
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

            // MusicContributor candidate. It is tried whether or not Album matched, so input that
            // fits both raises the count to 2 and is rejected at the end.
            try {
                // MusicContributor
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicContributor.class.equals(Integer.class) || MusicContributor.class.equals(Long.class) || MusicContributor.class.equals(Float.class) || MusicContributor.class.equals(Double.class) || MusicContributor.class.equals(Boolean.class)
                        || MusicContributor.class.equals(String.class)) {
                    // Same scalar guard as for Album; MusicContributor is none of the listed
                    // scalar classes, so it goes straight to the parse step.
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
                    // Parses from a new traversal of the cached tree, like every other candidate.
                    MusicContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributor.class);
                    // An object whose type value is the unknown default case is rejected here,
                    // even if all its fields parsed.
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

            // Third candidate: MusicContributorAlbumRole, with the same guard, parse and type
            // check.
            try {
                // MusicContributorAlbumRole
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicContributorAlbumRole.class.equals(Integer.class) || MusicContributorAlbumRole.class.equals(Long.class) || MusicContributorAlbumRole.class.equals(Float.class) || MusicContributorAlbumRole.class.equals(Double.class)
                        || MusicContributorAlbumRole.class.equals(Boolean.class) || MusicContributorAlbumRole.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicContributorAlbumRole.class.equals(Integer.class) || MusicContributorAlbumRole.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicContributorAlbumRole.class.equals(Float.class) || MusicContributorAlbumRole.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicContributorAlbumRole.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicContributorAlbumRole.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Fresh traversal again, so earlier attempts have no effect on this read.
                    MusicContributorAlbumRole potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributorAlbumRole.class);
                    // Only a known type value increments the count; a parse that throws skips
                    // straight to the catch and logs the exception.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicContributorAlbumRole'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicContributorAlbumRole'", e);
            }

            // Fourth candidate: MusicContributorLocalization.
            try {
                // MusicContributorLocalization
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicContributorLocalization.class.equals(Integer.class) || MusicContributorLocalization.class.equals(Long.class) || MusicContributorLocalization.class.equals(Float.class) || MusicContributorLocalization.class.equals(Double.class)
                        || MusicContributorLocalization.class.equals(Boolean.class) || MusicContributorLocalization.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicContributorLocalization.class.equals(Integer.class) || MusicContributorLocalization.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicContributorLocalization.class.equals(Float.class) || MusicContributorLocalization.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicContributorLocalization.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicContributorLocalization.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Reads the whole tree as this type; unknown or mismatched content makes the
                    // parse throw, which counts as no match.
                    MusicContributorLocalization potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributorLocalization.class);
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicContributorLocalization'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicContributorLocalization'", e);
            }

            // Fifth candidate: MusicContributorSongRole.
            try {
                // MusicContributorSongRole
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicContributorSongRole.class.equals(Integer.class) || MusicContributorSongRole.class.equals(Long.class) || MusicContributorSongRole.class.equals(Float.class) || MusicContributorSongRole.class.equals(Double.class)
                        || MusicContributorSongRole.class.equals(Boolean.class) || MusicContributorSongRole.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicContributorSongRole.class.equals(Integer.class) || MusicContributorSongRole.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicContributorSongRole.class.equals(Float.class) || MusicContributorSongRole.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicContributorSongRole.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicContributorSongRole.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Same independent re-read of the tree as the earlier candidates.
                    MusicContributorSongRole potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributorSongRole.class);
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicContributorSongRole'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicContributorSongRole'", e);
            }

            // Sixth candidate: MusicGenre.
            try {
                // MusicGenre
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicGenre.class.equals(Integer.class) || MusicGenre.class.equals(Long.class) || MusicGenre.class.equals(Float.class) || MusicGenre.class.equals(Double.class) || MusicGenre.class.equals(Boolean.class)
                        || MusicGenre.class.equals(String.class)) {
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
                    // Parsed from its own traversal; a success here can still be dropped by the
                    // type check on the next line.
                    MusicGenre potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicGenre.class);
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
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicGenre'", e);
            }

            // Seventh candidate: MusicProvider.
            try {
                // MusicProvider
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (MusicProvider.class.equals(Integer.class) || MusicProvider.class.equals(Long.class) || MusicProvider.class.equals(Float.class) || MusicProvider.class.equals(Double.class)
                        || MusicProvider.class.equals(Boolean.class) || MusicProvider.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((MusicProvider.class.equals(Integer.class) || MusicProvider.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((MusicProvider.class.equals(Float.class) || MusicProvider.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (MusicProvider.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (MusicProvider.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Same parse step; a failure is logged at FINER with the exception attached.
                    MusicProvider potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicProvider.class);
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'MusicProvider'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'MusicProvider'", e);
            }

            // Last candidate: Song. After this block the count holds the total over all eight
            // tries.
            try {
                // Song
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
                    Song potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Song.class);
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
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Song'", e);
            }

            // Exactly one match: wrap it. For example, an object that parses only as Song gives a
            // count of 1 and a wrapper holding that Song.
            if (match == 1) {
                // Built through the no-argument constructor and then filled through the checking
                // setter, so the value passes the same type test as a wrapper built by hand.
                MusicContributorsResponseIncludedInner ret = new MusicContributorsResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            // Reached with a count of 0 (nothing fit) or 2 or more (ambiguous); two successful
            // candidates give "2 classes match result, expected 1".
            throw new IOException(String.format("Failed deserialization for MusicContributorsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public MusicContributorsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null never becomes a wrapper; Jackson consults this hook for null values, and
            // the exception stops the read.
            throw new JsonMappingException(ctxt.getParser(), "MusicContributorsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // Keys are the schema names used in the log and error messages; insertion order carries no
        // meaning because a HashMap does not keep it.
        schemas.put("Album", Album.class);
        schemas.put("MusicContributor", MusicContributor.class);
        schemas.put("MusicContributorAlbumRole", MusicContributorAlbumRole.class);
        schemas.put("MusicContributorLocalization", MusicContributorLocalization.class);
        schemas.put("MusicContributorSongRole", MusicContributorSongRole.class);
        schemas.put("MusicGenre", MusicGenre.class);
        schemas.put("MusicProvider", MusicProvider.class);
        schemas.put("Song", Song.class);
        // Runs once when the class initialises, after all eight entries exist, and gives the JSON
        // helper a read-only view of the map.
        JSON.registerDescendants(MusicContributorsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Every instance returns the same shared static map, not a per-instance copy.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return MusicContributorsResponseIncludedInner.schemas;
    }

    /**
     * Constructor required for serialization
     */
    public MusicContributorsResponseIncludedInner() {
        // Leaves the wrapper with no instance; the deserializer or a setter call fills it
        // afterwards. Passes "oneOf" and Boolean.FALSE to the base class.
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Each typed constructor routes its argument through setActualInstance, so construction
     * applies the same acceptance test as later updates.
     */
    public MusicContributorsResponseIncludedInner(Album o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicContributorAlbumRole o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicContributorLocalization o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicContributorSongRole o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicGenre o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorsResponseIncludedInner(MusicProvider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Last of the eight typed constructors; all of them share this pattern.
     */
    public MusicContributorsResponseIncludedInner(Song o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public void setActualInstance(Object instance) {
        // Tests the allowed types in the order of the schemas list and stores the value at the
        // first one JSON.isInstanceOf accepts; the early returns skip the remaining checks. A new
        // empty set is passed to each check rather than shared between them.
        if (JSON.isInstanceOf(Album.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicContributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicContributorAlbumRole.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicContributorLocalization.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicContributorSongRole.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicGenre.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(MusicProvider.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Song.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Reached when none of the eight checks accepted the value; the message names every
        // allowed type. It is unchecked, so callers need not declare it.
        throw new RuntimeException(
                "Invalid instance type. Must be Album, MusicContributor, MusicContributorAlbumRole, MusicContributorLocalization, MusicContributorSongRole, MusicGenre, MusicProvider, Song");
    }

    /**
     * Get the actual instance, which can be the following: Album, MusicContributor, MusicContributorAlbumRole, MusicContributorLocalization, MusicContributorSongRole, MusicGenre, MusicProvider, Song
     *
     * @return The actual instance (Album, MusicContributor, MusicContributorAlbumRole, MusicContributorLocalization, MusicContributorSongRole, MusicGenre, MusicProvider, Song)
     */
    @Override
    public Object getActualInstance() {
        // Returns the base-class value typed as Object; callers then pick a typed getter or test
        // it with instanceof.
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `Album`. If the actual instance is not `Album`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `Album`
     * @throws ClassCastException if the instance is not `Album`
     */
    public Album getAlbum() throws ClassCastException {
        // A plain cast: a different held type throws ClassCastException, while an unset instance
        // comes back as null without throwing.
        return (Album) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributor`. If the actual instance is not `MusicContributor`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributor`
     * @throws ClassCastException if the instance is not `MusicContributor`
     */
    public MusicContributor getMusicContributor() throws ClassCastException {
        // Same cast pattern as getAlbum; the caller must already know which type is held.
        return (MusicContributor) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributorAlbumRole`. If the actual instance is not `MusicContributorAlbumRole`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributorAlbumRole`
     * @throws ClassCastException if the instance is not `MusicContributorAlbumRole`
     */
    public MusicContributorAlbumRole getMusicContributorAlbumRole() throws ClassCastException {
        return (MusicContributorAlbumRole) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributorLocalization`. If the actual instance is not `MusicContributorLocalization`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributorLocalization`
     * @throws ClassCastException if the instance is not `MusicContributorLocalization`
     */
    public MusicContributorLocalization getMusicContributorLocalization() throws ClassCastException {
        return (MusicContributorLocalization) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributorSongRole`. If the actual instance is not `MusicContributorSongRole`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributorSongRole`
     * @throws ClassCastException if the instance is not `MusicContributorSongRole`
     */
    public MusicContributorSongRole getMusicContributorSongRole() throws ClassCastException {
        return (MusicContributorSongRole) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicGenre`. If the actual instance is not `MusicGenre`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicGenre`
     * @throws ClassCastException if the instance is not `MusicGenre`
     */
    public MusicGenre getMusicGenre() throws ClassCastException {
        // Same cast pattern; check with instanceof first when the held type is not known.
        return (MusicGenre) super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicProvider`. If the actual instance is not `MusicProvider`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicProvider`
     * @throws ClassCastException if the instance is not `MusicProvider`
     */
    public MusicProvider getMusicProvider() throws ClassCastException {
        return (MusicProvider) super.getActualInstance();
    }

    /**
     * Get the actual instance of `Song`. If the actual instance is not `Song`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `Song`
     * @throws ClassCastException if the instance is not `Song`
     */
    public Song getSong() throws ClassCastException {
        // Same cast pattern for the last of the eight types.
        return (Song) super.getActualInstance();
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        // A null prefix selects the flat form-style output of the one-argument overload.
        return toUrlQueryString(null);
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString(String prefix) {
        // Appended after each parameter name only in deepObject mode; it stays empty in form
        // style.
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // A null prefix means a top-level call, so the held value's fields become plain parameter
        // names.
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            // Closing bracket paired with the "[" just appended to the prefix, giving names of the
            // form prefix[one_of_N].
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        // Joins parts with "&", but each branch below adds at most one part before returning.
        StringJoiner joiner = new StringJoiner("&");

        // The branches are tested in this fixed order, each with its own index:
        // MusicContributorLocalization 0, MusicGenre 1, MusicProvider 2, MusicContributor 3, Album
        // 4, MusicContributorAlbumRole 5, Song 6, MusicContributorSongRole 7. This order differs
        // from the schemas list and the setter.
        if (getActualInstance() instanceof MusicContributorLocalization) {
            if (getActualInstance() != null) {
                // With prefix "data" the nested call receives "data[one_of_0]"; with a null prefix
                // it receives just "one_of_0".
                joiner.add(((MusicContributorLocalization) getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            // Returns right after the first matching type, so at most one nested query string is
            // produced.
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicGenre) {
            if (getActualInstance() != null) {
                // Same pattern with index 1; the nested model builds the actual key=value pairs
                // under that name.
                joiner.add(((MusicGenre) getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicProvider) {
            if (getActualInstance() != null) {
                joiner.add(((MusicProvider) getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicContributor) {
            if (getActualInstance() != null) {
                // Index 3 here, even though MusicContributor is second in the schemas list.
                joiner.add(((MusicContributor) getActualInstance()).toUrlQueryString(prefix + "one_of_3" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof Album) {
            if (getActualInstance() != null) {
                // Index 4 here, even though Album is first in the schemas list and the setter.
                joiner.add(((Album) getActualInstance()).toUrlQueryString(prefix + "one_of_4" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicContributorAlbumRole) {
            if (getActualInstance() != null) {
                joiner.add(((MusicContributorAlbumRole) getActualInstance()).toUrlQueryString(prefix + "one_of_5" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof Song) {
            if (getActualInstance() != null) {
                // Index 6 for Song, which comes before MusicContributorSongRole at 7.
                joiner.add(((Song) getActualInstance()).toUrlQueryString(prefix + "one_of_6" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof MusicContributorSongRole) {
            if (getActualInstance() != null) {
                joiner.add(((MusicContributorSongRole) getActualInstance()).toUrlQueryString(prefix + "one_of_7" + suffix));
            }
            return joiner.toString();
        }
        // Reached when no instance is set, since instanceof is false for null, and for any held
        // value outside the eight types; the caller then gets null rather than an empty string.
        return null;
    }
}
