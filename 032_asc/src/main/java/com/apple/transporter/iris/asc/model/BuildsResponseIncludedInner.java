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

/**
 * One of App, BuildDeliveryFile, DeliveryNotification or PreReleaseVersion
 */
@JsonDeserialize(using = BuildsResponseIncludedInner.BuildsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = BuildsResponseIncludedInner.BuildsResponseIncludedInnerSerializer.class)
public class BuildsResponseIncludedInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(BuildsResponseIncludedInner.class.getName());

    /**
     * The single-argument constructor exists for Jackson's StdSerializer contract. The no-argument
     * form passes null as the handled type.
     */
    public static class BuildsResponseIncludedInnerSerializer extends StdSerializer<BuildsResponseIncludedInner> {
        public BuildsResponseIncludedInnerSerializer(Class<BuildsResponseIncludedInner> t) {
            super(t);
        }

        public BuildsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(BuildsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Only the wrapped instance is written, so the output carries no oneOf envelope. If no
            // instance is set, the value written is whatever the generator emits for null.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class BuildsResponseIncludedInnerDeserializer extends StdDeserializer<BuildsResponseIncludedInner> {
        public BuildsResponseIncludedInnerDeserializer() {
            this(BuildsResponseIncludedInner.class);
        }

        public BuildsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public BuildsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is read once into a tree so that each candidate below can re-traverse it
            // independently. The parser itself can only be consumed once.
            JsonNode tree = (JsonNode) jp.readValueAsTree();
            Object deserialized = null;
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // This is the first token of the input, used only by the scalar-coercion checks below.
            // For object payloads it has no effect on which candidates are tried.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize App
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (App.class.equals(Integer.class) || App.class.equals(Long.class) || App.class.equals(Float.class) || App.class.equals(Double.class) || App.class.equals(Boolean.class) || App.class.equals(String.class)) {
                    // When scalar coercion is off, a scalar candidate is attempted only if the
                    // JSON token kind matches exactly. For example, an INT token is needed for
                    // Integer or Long.
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((App.class.equals(Integer.class) || App.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((App.class.equals(Float.class) || App.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (App.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (App.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    App potentialMatch = tree.traverse(jp.getCodec()).readValueAs(App.class);
                    // verify that the POJO is "well-formed". By default, all inputs with unknown properties will be parsed successful
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        // This overwrites any earlier match. That is harmless because a result is
                        // returned only when match is exactly 1.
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
            // deserialize BuildDeliveryFile
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (BuildDeliveryFile.class.equals(Integer.class) || BuildDeliveryFile.class.equals(Long.class) || BuildDeliveryFile.class.equals(Float.class) || BuildDeliveryFile.class.equals(Double.class) || BuildDeliveryFile.class.equals(Boolean.class) || BuildDeliveryFile.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((BuildDeliveryFile.class.equals(Integer.class) || BuildDeliveryFile.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((BuildDeliveryFile.class.equals(Float.class) || BuildDeliveryFile.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (BuildDeliveryFile.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (BuildDeliveryFile.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    BuildDeliveryFile potentialMatch = tree.traverse(jp.getCodec()).readValueAs(BuildDeliveryFile.class);
                    // verify that the POJO is "well-formed". By default, all inputs with unknown properties will be parsed successful
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'BuildDeliveryFile'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'BuildDeliveryFile'", e);
            }
            // deserialize DeliveryNotification
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (DeliveryNotification.class.equals(Integer.class) || DeliveryNotification.class.equals(Long.class) || DeliveryNotification.class.equals(Float.class) || DeliveryNotification.class.equals(Double.class) || DeliveryNotification.class.equals(Boolean.class) || DeliveryNotification.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((DeliveryNotification.class.equals(Integer.class) || DeliveryNotification.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((DeliveryNotification.class.equals(Float.class) || DeliveryNotification.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (DeliveryNotification.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (DeliveryNotification.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    DeliveryNotification potentialMatch = tree.traverse(jp.getCodec()).readValueAs(DeliveryNotification.class);
                    // verify that the POJO is "well-formed". By default, all inputs with unknown properties will be parsed successful
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'DeliveryNotification'");
                    }
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'DeliveryNotification'", e);
            }
            // deserialize PreReleaseVersion
            try {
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
                    PreReleaseVersion potentialMatch = tree.traverse(jp.getCodec()).readValueAs(PreReleaseVersion.class);
                    // verify that the POJO is "well-formed". By default, all inputs with unknown properties will be parsed successful
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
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
            // Exactly one candidate must succeed. Zero matches means no schema accepted the tree,
            // and two or more means the input is ambiguous. Both cases throw rather than pick one,
            // so a payload accepted by, say, both App and PreReleaseVersion fails with "2 classes
            // match result".
            if (match == 1) {
                BuildsResponseIncludedInner ret = new BuildsResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for BuildsResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public BuildsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null never becomes an empty wrapper; it is rejected with a mapping error
            // instead.
            throw new JsonMappingException(ctxt.getParser(), "BuildsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public BuildsResponseIncludedInner() {
        // The arguments "oneOf" and FALSE are handed to the base schema; per the names, the second
        // marks the wrapper as not nullable. Every constructor passes the same pair.
        super("oneOf", Boolean.FALSE);
    }
    
    public BuildsResponseIncludedInner(App o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public BuildsResponseIncludedInner(BuildDeliveryFile o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public BuildsResponseIncludedInner(DeliveryNotification o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public BuildsResponseIncludedInner(PreReleaseVersion o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        schemas.put("App", App.class);
        schemas.put("BuildDeliveryFile", BuildDeliveryFile.class);
        schemas.put("DeliveryNotification", DeliveryNotification.class);
        schemas.put("PreReleaseVersion", PreReleaseVersion.class);
        JSON.registerDescendants(BuildsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return BuildsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * App, BuildDeliveryFile, DeliveryNotification, PreReleaseVersion
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // The candidates are checked in declaration order and the first accepted wins. A null or
        // foreign object falls through to the RuntimeException, so the stored instance is always
        // one of the four types.
        if (JSON.isInstanceOf(App.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(BuildDeliveryFile.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(DeliveryNotification.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(PreReleaseVersion.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be App, BuildDeliveryFile, DeliveryNotification, PreReleaseVersion");
    }

    /**
     * Get the actual instance, which can be the following:
     * App, BuildDeliveryFile, DeliveryNotification, PreReleaseVersion
     *
     * @return The actual instance (App, BuildDeliveryFile, DeliveryNotification, PreReleaseVersion)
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
        // This is an unchecked cast. It throws ClassCastException when another variant is stored,
        // so check the type with instanceof or getActualInstance first.
        return (App)super.getActualInstance();
    }

    /**
     * Get the actual instance of `BuildDeliveryFile`. If the actual instance is not `BuildDeliveryFile`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BuildDeliveryFile`
     * @throws ClassCastException if the instance is not `BuildDeliveryFile`
     */
    public BuildDeliveryFile getBuildDeliveryFile() throws ClassCastException {
        return (BuildDeliveryFile)super.getActualInstance();
    }

    /**
     * Get the actual instance of `DeliveryNotification`. If the actual instance is not `DeliveryNotification`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `DeliveryNotification`
     * @throws ClassCastException if the instance is not `DeliveryNotification`
     */
    public DeliveryNotification getDeliveryNotification() throws ClassCastException {
        return (DeliveryNotification)super.getActualInstance();
    }

    /**
     * Get the actual instance of `PreReleaseVersion`. If the actual instance is not `PreReleaseVersion`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `PreReleaseVersion`
     * @throws ClassCastException if the instance is not `PreReleaseVersion`
     */
    public PreReleaseVersion getPreReleaseVersion() throws ClassCastException {
        // This behaves the same as the other typed getters: it casts without checking and returns
        // null if no instance is set.
        return (PreReleaseVersion)super.getActualInstance();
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
        // containerPrefix and containerSuffix are assigned but never read in this method.
        String containerSuffix = "";
        String containerPrefix = "";
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?id=39381
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=enum_test&id[category]=Ogres
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // check to see if it's a "PreReleaseVersion"
        if (getActualInstance() instanceof PreReleaseVersion) {
            // Within this branch the instance is already known to be non-null, since instanceof is
            // false for null.
            if (getActualInstance() != null) {
                joiner.add(((PreReleaseVersion)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }

        // check to see if it's a "App"
        if (getActualInstance() instanceof App) {
            if (getActualInstance() != null) {
                joiner.add(((App)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }

        // check to see if it's a "BuildDeliveryFile"
        if (getActualInstance() instanceof BuildDeliveryFile) {
            if (getActualInstance() != null) {
                joiner.add(((BuildDeliveryFile)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }

        // check to see if it's a "DeliveryNotification"
        if (getActualInstance() instanceof DeliveryNotification) {
            if (getActualInstance() != null) {
                joiner.add(((DeliveryNotification)getActualInstance()).toUrlQueryString(prefix + "one_of_3" + suffix));
            }
            return joiner.toString();
        }
        // When no instance is set, none of the branches apply and the result is null rather than
        // an empty string.
        return null;
    }
}
