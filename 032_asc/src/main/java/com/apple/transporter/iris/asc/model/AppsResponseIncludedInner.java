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

@JsonDeserialize(using = AppsResponseIncludedInner.AppsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AppsResponseIncludedInner.AppsResponseIncludedInnerSerializer.class)
public class AppsResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * The logger is used only at FINER level, to trace which oneOf candidate accepted or rejected
     * the input.
     */
    private static final Logger log = Logger.getLogger(AppsResponseIncludedInner.class.getName());

    /**
     * Writes only the wrapped instance, so the JSON holds the chosen Build, PreReleaseVersion or
     * ReviewSubmission directly, with no wrapper object around it.
     */
    public static class AppsResponseIncludedInnerSerializer extends StdSerializer<AppsResponseIncludedInner> {
        public AppsResponseIncludedInnerSerializer(Class<AppsResponseIncludedInner> t) {
            super(t);
        }

        public AppsResponseIncludedInnerSerializer() {
            // A null handled type is passed through to StdSerializer unchanged.
            this(null);
        }

        @Override
        public void serialize(AppsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    /**
     * Tries each oneOf candidate against the same parsed tree and accepts the input only when
     * exactly one candidate fits.
     */
    public static class AppsResponseIncludedInnerDeserializer extends StdDeserializer<AppsResponseIncludedInner> {
        public AppsResponseIncludedInnerDeserializer() {
            this(AppsResponseIncludedInner.class);
        }

        public AppsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AppsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // deserialize AppsResponseIncludedInner with oneOf schemas
            JsonNode tree = jp.readValueAsTree();
            // Holds the most recent candidate that matched; it is returned only if match ends at
            // 1.
            Object deserialized = null;
            // Read once so every candidate is checked against the same coercion setting.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token of the tree is what the primitive checks compare against, e.g.
            // VALUE_NUMBER_INT for a bare 5.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Build
            try {
                // Build is not one of the listed boxed or String types, so the check below is
                // false and parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Build.class.equals(Integer.class) || Build.class.equals(Long.class) || Build.class.equals(Float.class) || Build.class.equals(Double.class) || Build.class.equals(Boolean.class) || Build.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Build.class.equals(Integer.class) || Build.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Build.class.equals(Float.class) || Build.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Build.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Build.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Each candidate gets a fresh traverse of the buffered tree, because the
                    // original parser has already been consumed.
                    Build _build = tree.traverse(jp.getCodec()).readValueAs(Build.class);
                    // A type value that decodes to the unknown default case means the JSON names a
                    // different resource type, so it does not count as a match.
                    if (!_build.getType().isUnknownDefaultCase()) {
                        deserialized = _build;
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
            // deserialize PreReleaseVersion
            try {
                // As with Build, PreReleaseVersion is not a primitive type, so this stays true.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (PreReleaseVersion.class.equals(Integer.class) || PreReleaseVersion.class.equals(Long.class) || PreReleaseVersion.class.equals(Float.class) || PreReleaseVersion.class.equals(Double.class) || PreReleaseVersion.class.equals(Boolean.class) || PreReleaseVersion.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((PreReleaseVersion.class.equals(Integer.class) || PreReleaseVersion.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((PreReleaseVersion.class.equals(Float.class) || PreReleaseVersion.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (PreReleaseVersion.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (PreReleaseVersion.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // A thrown exception here is caught below and treated as "no match", not as a
                    // failure of the whole call.
                    PreReleaseVersion _preReleaseVersion = tree.traverse(jp.getCodec()).readValueAs(PreReleaseVersion.class);
                    if (!_preReleaseVersion.getType().isUnknownDefaultCase()) {
                        deserialized = _preReleaseVersion;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'PreReleaseVersion'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'PreReleaseVersion'", e);
            }
            // deserialize ReviewSubmission
            try {
                // As with the other candidates, ReviewSubmission is not a primitive type, so this
                // stays true.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (ReviewSubmission.class.equals(Integer.class) || ReviewSubmission.class.equals(Long.class) || ReviewSubmission.class.equals(Float.class) || ReviewSubmission.class.equals(Double.class) || ReviewSubmission.class.equals(Boolean.class) || ReviewSubmission.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((ReviewSubmission.class.equals(Integer.class) || ReviewSubmission.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((ReviewSubmission.class.equals(Float.class) || ReviewSubmission.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (ReviewSubmission.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (ReviewSubmission.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    ReviewSubmission _reviewSubmission = tree.traverse(jp.getCodec()).readValueAs(ReviewSubmission.class);
                    // Matching hinges on the type field, so two candidates accepting the same
                    // input shows up as match == 2.
                    if (!_reviewSubmission.getType().isUnknownDefaultCase()) {
                        deserialized = _reviewSubmission;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'ReviewSubmission'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'ReviewSubmission'", e);
            }

            // Zero matches (no candidate fits) and two or more matches (ambiguous) both end in the
            // exception below.
            if (match == 1) {
                AppsResponseIncludedInner ret = new AppsResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            // The count is in the message, e.g. "0 classes match result" when every candidate
            // failed or had an unknown type.
            throw new IOException(String.format("Failed deserialization for AppsResponseIncludedInner: %d classes match result, expected 1", match));
        }
        @Override
        public AppsResponseIncludedInner getNullValue( DeserializationContext ctxt ) throws JsonMappingException {
            // A JSON null for this field is rejected instead of producing an empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "AppsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // Keys are the schema names used in the log messages; values are the accepted classes.
        schemas.put("Build", Build.class);
        schemas.put("PreReleaseVersion", PreReleaseVersion.class);
        schemas.put("ReviewSubmission", ReviewSubmission.class);
        // Registers a read-only view of the map, so later puts to schemas would still show through
        // it.
        JSON.registerDescendants(AppsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public AppsResponseIncludedInner() {
        // "oneOf" marks the composition kind; FALSE is passed to the base class as the second
        // setting.
        super("oneOf", Boolean.FALSE);
    }

    public AppsResponseIncludedInner(Build o) {
        this();
        setActualInstance(o);
    }

    public AppsResponseIncludedInner(PreReleaseVersion o) {
        this();
        setActualInstance(o);
    }

    public AppsResponseIncludedInner(ReviewSubmission o) {
        this();
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AppsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * Build, PreReleaseVersion, ReviewSubmission
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Candidates are checked in declaration order, and the first one that fits is stored.
        if (JSON.isInstanceOf(Build.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(PreReleaseVersion.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ReviewSubmission.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any object that is none of the three candidate types is refused here, before the base
        // class stores anything.
        throw new RuntimeException("Invalid instance type. Must be Build, PreReleaseVersion, ReviewSubmission");
    }

    /**
     * Get the actual instance, which can be the following:
     * Build, PreReleaseVersion, ReviewSubmission
     *
     * @return The actual instance (Build, PreReleaseVersion, ReviewSubmission)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `Build`. If the actual instance is not `Build`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Build`
     * @throws ClassCastException if the instance is not `Build`
     */
    public Build getBuild() throws ClassCastException {
        // The cast only succeeds when the stored object is a Build; call getActualInstance and
        // check its type first when unsure.
        return (Build)super.getActualInstance();
    }

    /**
     * Get the actual instance of `PreReleaseVersion`. If the actual instance is not `PreReleaseVersion`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `PreReleaseVersion`
     * @throws ClassCastException if the instance is not `PreReleaseVersion`
     */
    public PreReleaseVersion getPreReleaseVersion() throws ClassCastException {
        return (PreReleaseVersion)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ReviewSubmission`. If the actual instance is not `ReviewSubmission`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ReviewSubmission`
     * @throws ClassCastException if the instance is not `ReviewSubmission`
     */
    public ReviewSubmission getReviewSubmission() throws ClassCastException {
        return (ReviewSubmission)super.getActualInstance();
    }

    /**
     * Convert the instance into an instance of URL query string.
     * @return  URL query string
     */
    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    /**
     * Convert the instance into an instance of URL query string.
     *
     * @param prefix prefix of the query string
     * @return  URL query string
     */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // A null prefix gives top-level keys; a non-null prefix nests them in brackets, e.g.
        // prefix "included" yields "included[one_of_1]" for a Build.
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

        // check if it's a PreReleaseVersion
        if (getActualInstance() instanceof PreReleaseVersion) {
            if (getActualInstance() != null) {
                joiner.add(((PreReleaseVersion)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        // check if it's a Build
        if (getActualInstance() instanceof Build) {
            if (getActualInstance() != null) {
                joiner.add(((Build)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        // check if it's a ReviewSubmission
        if (getActualInstance() instanceof ReviewSubmission) {
            if (getActualInstance() != null) {
                joiner.add(((ReviewSubmission)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        // Reached when nothing is stored or the stored object is of another type, so callers get
        // null rather than an empty string.
        return null;
    }
}
