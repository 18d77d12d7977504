package com.apple.transporter.iris.asc.backgroundassets.model;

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
 * Wraps exactly one of Build, PrereleaseVersion or ReviewSubmission and (de)serializes as that
 * wrapped value, with no wrapper object in the JSON.
 */
@JsonDeserialize(using = AppResponseIncludedInner.AppResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = AppResponseIncludedInner.AppResponseIncludedInnerSerializer.class)
public class AppResponseIncludedInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(AppResponseIncludedInner.class.getName());

    public static class AppResponseIncludedInnerSerializer extends StdSerializer<AppResponseIncludedInner> {
        public AppResponseIncludedInnerSerializer(Class<AppResponseIncludedInner> t) {
            super(t);
        }

        public AppResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(AppResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Writes only the wrapped value, so the JSON carries no marker of which variant it
            // was; reading it back depends on exactly one variant accepting it.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class AppResponseIncludedInnerDeserializer extends StdDeserializer<AppResponseIncludedInner> {
        public AppResponseIncludedInnerDeserializer() {
            this(AppResponseIncludedInner.class);
        }

        public AppResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public AppResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is buffered as a tree so that each candidate type can re-read it from the
            // start with a fresh traverse.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Only matters when a candidate is a boxed scalar or String; none of the three
            // candidates is, so the coercion checks below never change attemptParsing.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // The first token of the buffered value, used only by the scalar checks to tell
            // whether a literal already has the target type.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Build
            try {
                       // Every candidate is tried, even after one succeeds, so that ambiguous
                       // input is counted rather than resolved by order.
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
                                   // A success overwrites any earlier one; this is harmless only
                                   // because more than one match is rejected below.
                                   deserialized = tree.traverse(jp.getCodec()).readValueAs(Build.class);
                                           // TODO: there is no validation against JSON schema constraints
                                           // (min, max, enum, pattern...), this does not perform a strict JSON
                                           // validation, which means the 'match' count may be higher than it should be.
                               match++;
                        log.log(Level.FINER, "Input data matches schema 'Build'");
                        }
                    }
               catch (Exception e) {
                    // deserialization failed, continue
                    log.log(Level.FINER, "Input data does not match schema 'Build'", e);
            }
            // deserialize PrereleaseVersion
            try {
                       // Same attempt as for Build; a failure here is logged at FINER and
                       // swallowed, not rethrown.
                       boolean attemptParsing = true;
                       // ensure that we respect type coercion as set on the client ObjectMapper
                       if (PrereleaseVersion.class.equals(Integer.class) || PrereleaseVersion.class.equals(Long.class) || PrereleaseVersion.class.equals(Float.class) || PrereleaseVersion.class.equals(Double.class) || PrereleaseVersion.class.equals(Boolean.class) || PrereleaseVersion.class.equals(String.class)) {
                           attemptParsing = typeCoercion;
                           if (!attemptParsing) {
                                       attemptParsing |= ((PrereleaseVersion.class.equals(Integer.class) || PrereleaseVersion.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                                       attemptParsing |= ((PrereleaseVersion.class.equals(Float.class) || PrereleaseVersion.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                                       attemptParsing |= (PrereleaseVersion.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                                       attemptParsing |= (PrereleaseVersion.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                           }
                       }
                       if (attemptParsing) {
                                   deserialized = tree.traverse(jp.getCodec()).readValueAs(PrereleaseVersion.class);
                                           // TODO: there is no validation against JSON schema constraints
                                           // (min, max, enum, pattern...), this does not perform a strict JSON
                                           // validation, which means the 'match' count may be higher than it should be.
                               match++;
                        log.log(Level.FINER, "Input data matches schema 'PrereleaseVersion'");
                        }
                    }
               catch (Exception e) {
                    // deserialization failed, continue
                    log.log(Level.FINER, "Input data does not match schema 'PrereleaseVersion'", e);
            }
            // deserialize ReviewSubmission
            try {
                       // Same attempt again for ReviewSubmission; each attempt re-reads the whole
                       // tree.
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
                                   deserialized = tree.traverse(jp.getCodec()).readValueAs(ReviewSubmission.class);
                                           // TODO: there is no validation against JSON schema constraints
                                           // (min, max, enum, pattern...), this does not perform a strict JSON
                                           // validation, which means the 'match' count may be higher than it should be.
                               match++;
                        log.log(Level.FINER, "Input data matches schema 'ReviewSubmission'");
                        }
                    }
               catch (Exception e) {
                    // deserialization failed, continue
                    log.log(Level.FINER, "Input data does not match schema 'ReviewSubmission'", e);
            }

            // Exactly one match is required: zero means no variant fits, and two or more mean the
            // input is ambiguous, since any field set two of the types both accept parses as
            // either. Example: Build and ReviewSubmission both parse gives match 2 and the
            // IOException.
            AppResponseIncludedInner ret = new AppResponseIncludedInner();
            if (match == 1) {
                ret.setActualInstance(deserialized);
            } else {
                throw new IOException(String.format("Failed deserialization for AppResponseIncludedInner: %d classes match result, expected 1", match));
            }

            return ret;
        }

        /**
        * Handle deserialization of the 'null' value.
        */
        @Override
        public AppResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is rejected outright instead of producing a wrapper with no instance.
            throw new JsonMappingException(ctxt.getParser(), "AppResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // Initialize and register the different schemas supported by this composed schema.
        schemas.put("Build", Build.class);
        schemas.put("PrereleaseVersion", PrereleaseVersion.class);
        schemas.put("ReviewSubmission", ReviewSubmission.class);
        JSON.registerDescendants(AppResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public AppResponseIncludedInner() {
        // "oneOf" marks the composition kind; FALSE is passed as the nullable flag to the base
        // class.
        super("oneOf", Boolean.FALSE);
    }

    public AppResponseIncludedInner(Build o) {
        super("oneOf", Boolean.FALSE);
        // Goes through the checking setter, so the typed constructors obey the same type rule as
        // direct calls.
        setActualInstance(o);
    }

    public AppResponseIncludedInner(PrereleaseVersion o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public AppResponseIncludedInner(ReviewSubmission o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return AppResponseIncludedInner.schemas;
    }

    /**
    * Set the instance that matches the oneOf child schema, check
    * the instance parameter is valid against the oneOf child schemas:
    * Build, PrereleaseVersion, ReviewSubmission
    *
    * It could be an instance of the 'oneOf' schemas.
    * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
    */
    @Override
    public void setActualInstance(Object instance) {
        // Checked in the order Build, PrereleaseVersion, ReviewSubmission, and the first match
        // wins; a fresh set is passed each time as the visited-class tracker for nested composed
        // schemas.
        if (JSON.isInstanceOf(Build.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(PrereleaseVersion.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(ReviewSubmission.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any other type, including null unless isInstanceOf accepts it, is refused with an
        // unchecked exception, so the stored instance always has one of the three types.
        throw new RuntimeException("Invalid instance type. Must be Build, PrereleaseVersion, ReviewSubmission");
    }

    /**
    * Get the actual instance, which can be the following:
    * Build, PrereleaseVersion, ReviewSubmission
    *
    * @return The actual instance (Build, PrereleaseVersion, ReviewSubmission)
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
        // Use getActualInstance with instanceof first; calling the wrong typed getter throws
        // ClassCastException rather than returning null.
        return (Build) super.getActualInstance();
    }
    /**
    * Get the actual instance of `PrereleaseVersion`. If the actual instance is not `PrereleaseVersion`,
    * the ClassCastException will be thrown.
    *
    * @return The actual instance of `PrereleaseVersion`
    * @throws ClassCastException if the instance is not `PrereleaseVersion`
    */
    public PrereleaseVersion getPrereleaseVersion() throws ClassCastException {
        return (PrereleaseVersion) super.getActualInstance();
    }
    /**
    * Get the actual instance of `ReviewSubmission`. If the actual instance is not `ReviewSubmission`,
    * the ClassCastException will be thrown.
    *
    * @return The actual instance of `ReviewSubmission`
    * @throws ClassCastException if the instance is not `ReviewSubmission`
    */
    public ReviewSubmission getReviewSubmission() throws ClassCastException {
        return (ReviewSubmission) super.getActualInstance();
    }

    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    /**
     * A null prefix writes plain name=value pairs; a non-null prefix nests keys as prefix[name].
     * The container affixes are unused here.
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
        // The one_of_N index follows this branch order, where PrereleaseVersion is 0 and Build is
        // 1, not the order used in the schemas map. Example: prefix "inc" with a Build gives the
        // key inc[one_of_1].
        StringJoiner joiner = new StringJoiner("&");
        // check for `instanceof` the sub-schemas (` oneOf`) of this composed schema and return the value of the sub-schema if a match exists.
        if (getActualInstance() instanceof PrereleaseVersion) {
            // Always true after the instanceof test; the branch always returns, even when the
            // nested string is empty.
            if (getActualInstance() != null) {
                joiner.add(((PrereleaseVersion)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof Build) {
            if (getActualInstance() != null) {
                joiner.add(((Build)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof ReviewSubmission) {
            if (getActualInstance() != null) {
                joiner.add(((ReviewSubmission)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        // Returns null, not an empty string, when no instance is set.
        return null;
    }
}
