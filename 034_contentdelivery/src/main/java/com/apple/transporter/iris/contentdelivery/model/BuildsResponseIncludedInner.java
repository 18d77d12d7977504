/*
 * Wraps exactly one of three model objects (App, BuildDeliveryFile or DeliveryNotification) and
 * carries it to and from JSON as if the wrapper were not there. The nested deserializer buffers
 * the incoming JSON as a tree. It then tries to read the tree as each of the three classes in turn
 * and counts the readings whose type value is a known case. It accepts the input only when exactly
 * one reading counts. The nested serializer writes just the held object, setActualInstance checks
 * values from both the typed constructors and the deserializer, and the static schemas map is
 * registered with JSON once when the class loads.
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
 * These annotations make Jackson use the nested serializer and deserializer wherever this type
 * appears, so the wrapper never shows up as a JSON object of its own.
 */
@JsonDeserialize(using = BuildsResponseIncludedInner.BuildsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = BuildsResponseIncludedInner.BuildsResponseIncludedInnerSerializer.class)
public class BuildsResponseIncludedInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(BuildsResponseIncludedInner.class.getName());

    public static class BuildsResponseIncludedInnerSerializer extends StdSerializer<BuildsResponseIncludedInner> {
        public BuildsResponseIncludedInnerSerializer(Class<BuildsResponseIncludedInner> t) {
            super(t);
        }

        public BuildsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(BuildsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Writing the held object directly means the output is that object's own JSON form, so
            // a wrapper around an App serializes exactly like the App alone.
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
            // deserialize BuildsResponseIncludedInner with oneOf schemas
            JsonNode tree = jp.readValueAsTree();
            // The tree read above buffers the whole value because the parser can be consumed only
            // once, while each candidate below needs its own fresh traversal of the same input.
            // The deserialized variable keeps the last candidate that counted.
            Object deserialized = null;
            // typeCoercion and token feed only the scalar guard in each block below. None of the
            // three candidate classes is Integer, Long, Float, Double, Boolean or String, so that
            // guard is never entered here and attemptParsing stays true.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // This is the first token of the buffered value, for example START_OBJECT when the
            // input is a JSON object.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize App
            try {
                boolean attemptParsing = true;
                          // ensure that we respect type coercion as set on the client ObjectMapper
                          if (App.class.equals(Integer.class) || App.class.equals(Long.class) || App.class.equals(Float.class) || App.class.equals(Double.class) || App.class.equals(Boolean.class) || App.class.equals(String.class)) {
                            attemptParsing = typeCoercion;
                            if (!attemptParsing) {
                              attemptParsing |= (App.class.equals(Integer.class) || App.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT;
                              attemptParsing |= (App.class.equals(Float.class) || App.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT;
                              attemptParsing |= (App.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                              attemptParsing |= (App.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                            }
                          }
                          if (attemptParsing) {
                            boolean typeMatch = false;
                            // only a known type value counts as a match
                  App potentialMatch = tree.traverse(jp.getCodec()).readValueAs(App.class);
                  // A reading counts only when getType() is not the unknown default case, so an
                  // object whose type value maps to that case is read without error but still
                  // rejected. Any exception during the read or this check goes to the catch below
                  // and leaves match unchanged.
                  if (!potentialMatch.getType().isUnknownDefaultCase()) {
                    deserialized = potentialMatch;
                    match++;
                    typeMatch = true;
                  }
                  if (typeMatch) { log.log(Level.FINER, "Input data matches schema 'App'"); }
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
                              attemptParsing |= (BuildDeliveryFile.class.equals(Integer.class) || BuildDeliveryFile.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT;
                              attemptParsing |= (BuildDeliveryFile.class.equals(Float.class) || BuildDeliveryFile.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT;
                              attemptParsing |= (BuildDeliveryFile.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                              attemptParsing |= (BuildDeliveryFile.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                            }
                          }
                          if (attemptParsing) {
                            boolean typeMatch = false;
                            // only a known type value counts as a match
                  BuildDeliveryFile potentialMatch = tree.traverse(jp.getCodec()).readValueAs(BuildDeliveryFile.class);
                  // This is counted the same way as App. Each block tests only its own class's
                  // type value, so input that two classes both read with a known type counts twice
                  // and fails below.
                  if (!potentialMatch.getType().isUnknownDefaultCase()) {
                    deserialized = potentialMatch;
                    match++;
                    typeMatch = true;
                  }
                  if (typeMatch) { log.log(Level.FINER, "Input data matches schema 'BuildDeliveryFile'"); }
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
                              attemptParsing |= (DeliveryNotification.class.equals(Integer.class) || DeliveryNotification.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT;
                              attemptParsing |= (DeliveryNotification.class.equals(Float.class) || DeliveryNotification.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT;
                              attemptParsing |= (DeliveryNotification.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                              attemptParsing |= (DeliveryNotification.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                            }
                          }
                          if (attemptParsing) {
                            boolean typeMatch = false;
                            // only a known type value counts as a match
                  DeliveryNotification potentialMatch = tree.traverse(jp.getCodec()).readValueAs(DeliveryNotification.class);
                  // The blocks run in the order App, BuildDeliveryFile, DeliveryNotification, and
                  // a later match overwrites deserialized, but only the final count decides the
                  // outcome.
                  if (!potentialMatch.getType().isUnknownDefaultCase()) {
                    deserialized = potentialMatch;
                    match++;
                    typeMatch = true;
                  }
                  if (typeMatch) { log.log(Level.FINER, "Input data matches schema 'DeliveryNotification'"); }
                          }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'DeliveryNotification'", e);
            }

            // Exactly one match is required. For example, an object that none of the three reads
            // with a known type leaves match at 0, and the IOException then reports "0 classes
            // match result, expected 1"; two matches fail the same way with 2.
            if (match == 1) {
                BuildsResponseIncludedInner ret = new BuildsResponseIncludedInner();
                // This goes through setActualInstance, whose type check passes because
                // deserialized came from one of the three typed reads.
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
            // A JSON null for this type is rejected outright instead of yielding a null or an
            // empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "BuildsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // a map schema names defined in oneOf
        schemas.put("App", App.class);
        // These entries name the accepted classes; the same three appear in setActualInstance and
        // the typed getters.
        schemas.put("BuildDeliveryFile", BuildDeliveryFile.class);
        schemas.put("DeliveryNotification", DeliveryNotification.class);
        // This runs once at class load. The map passed here is an unmodifiable view wrapping
        // schemas rather than a copy, while getSchemas hands out the modifiable map itself.
        JSON.registerDescendants(BuildsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return BuildsResponseIncludedInner.schemas;
    }

    public BuildsResponseIncludedInner() {
        // This constructor leaves no instance set; the deserializer uses it and then stores the
        // single match.
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Each typed constructor routes through setActualInstance, so the same type check applies as
     * for values set later.
     */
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

    @Override
    public void setActualInstance(Object instance) {
        // The checks run in the order App, BuildDeliveryFile, DeliveryNotification, each with a
        // fresh HashSet, and the first class JSON.isInstanceOf accepts stores the value and
        // returns.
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

        // This is reached when none of the three checks accepts the value, so nothing is stored
        // and any previously held instance stays.
        throw new RuntimeException("Invalid instance type. Must be App, BuildDeliveryFile, DeliveryNotification");
    }

    /**
     * Get the actual instance, which can be the following:
     * App, BuildDeliveryFile, DeliveryNotification
     *
     * @return The actual instance (App, BuildDeliveryFile, DeliveryNotification)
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
        // The cast throws ClassCastException when another of the three types is held. A null
        // stored value casts to null without an exception.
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
    * Convert the instance into URL query string.
    *
    * @return URL query string
    */
    public String toUrlQueryString() {
        // A null prefix selects the flat form style in the overload below.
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
        // For example, prefix "build" becomes "build[" with suffix "]", so a held App is asked for
        // pairs under "build[one_of_0]". A null prefix gives the bare key "one_of_0".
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

        // Each held type gets a fixed index key: one_of_0 for App, one_of_1 for BuildDeliveryFile
        // and one_of_2 for DeliveryNotification. The held object's own toUrlQueryString builds the
        // pairs under that key.
        if (getActualInstance() instanceof App) {
            if (getActualInstance() != null) {
                joiner.add(((App)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof BuildDeliveryFile) {
            if (getActualInstance() != null) {
                joiner.add(((BuildDeliveryFile)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof DeliveryNotification) {
            if (getActualInstance() != null) {
                joiner.add(((DeliveryNotification)getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        // This is reached when the stored value is none of the three types, such as a null value,
        // and the caller gets null rather than an empty string.
        return null;
    }
}
