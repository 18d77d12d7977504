/*
 * Wraps exactly one of four background-asset models (BackgroundAssetUploadFile,
 * BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease,
 * BackgroundAssetVersionInternalBetaRelease) as a oneOf value and converts it to and from JSON.
 * The nested serializer writes only the wrapped model, so the JSON has no wrapper layer of its
 * own. The nested deserializer first picks a class from the "type" field. If that gives no result,
 * it tries all four models and accepts the outcome only when exactly one parses. setActualInstance
 * limits what may be stored, the typed getters cast it back out, and toUrlQueryString hands
 * query-string building to the wrapped model.
 */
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
import java.util.Optional;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BackgroundAssetVersionResponseIncludedInner
 */

@JsonDeserialize(using = BackgroundAssetVersionResponseIncludedInner.BackgroundAssetVersionResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = BackgroundAssetVersionResponseIncludedInner.BackgroundAssetVersionResponseIncludedInnerSerializer.class)
public class BackgroundAssetVersionResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * Shared by the deserializer: a WARNING when the "type" value is not one of the four known
     * strings, and FINER traces for each fallback parse attempt, with the exception attached on
     * failure.
     */
    private static final Logger log = Logger.getLogger(BackgroundAssetVersionResponseIncludedInner.class.getName());

    public static class BackgroundAssetVersionResponseIncludedInnerSerializer extends StdSerializer<BackgroundAssetVersionResponseIncludedInner> {
        public BackgroundAssetVersionResponseIncludedInnerSerializer(Class<BackgroundAssetVersionResponseIncludedInner> t) {
            super(t);
        }

        /**
         * The no-argument form that Jackson can instantiate from the annotation; it passes a null
         * handled type to the StdSerializer constructor.
         */
        public BackgroundAssetVersionResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(BackgroundAssetVersionResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Delegates to whatever serializer the wrapped object's own class has, so the output
            // is identical to serializing that model directly.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class BackgroundAssetVersionResponseIncludedInnerDeserializer extends StdDeserializer<BackgroundAssetVersionResponseIncludedInner> {
        public BackgroundAssetVersionResponseIncludedInnerDeserializer() {
            // Jackson needs a no-argument constructor; it fixes the handled type to this wrapper
            // class.
            this(BackgroundAssetVersionResponseIncludedInner.class);
        }

        public BackgroundAssetVersionResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        /**
         * The value is buffered into a tree once, so every parse attempt below can replay it
         * through a fresh tree.traverse parser instead of reading the stream again. The method
         * returns a wrapper holding the parsed model or throws IOException.
         */
        @Override
        public BackgroundAssetVersionResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            JsonNode tree = (JsonNode) (Object) jp.readValueAsTree();
            // JsonNode.findValue searches this node and then its descendants, so a "type" field
            // nested deeper is used when the top level has none. A missing field gives an empty
            // Optional and goes straight to the fallback stage.
            Optional<String> optTypeName = Optional.ofNullable(tree.findValue("type")).map(JsonNode::asText);
            if (optTypeName.isPresent())
            {
                String typeName = optTypeName.get();
                // Maps the JSON "type" string to the model class, for example
                // "backgroundAssetVersionExternalBetaReleases" selects
                // BackgroundAssetVersionExternalBetaRelease. Any other string yields null.
                Class<? extends Object> deserializeClass = switch (typeName) {
                    case "backgroundAssetUploadFiles" -> BackgroundAssetUploadFile.class;
                    case "backgroundAssetVersionAppStoreReleases" -> BackgroundAssetVersionAppStoreRelease.class;
                    case "backgroundAssetVersionExternalBetaReleases" -> BackgroundAssetVersionExternalBetaRelease.class;
                    case "backgroundAssetVersionInternalBetaReleases" -> BackgroundAssetVersionInternalBetaRelease.class;
                    default -> null;
                };
                if (deserializeClass != null) {
                    // The try-with-resources closes the replay parser. It has no catch, so an
                    // exception from readValueAs here leaves deserialize at once and the fallback
                    // stage is never reached.
                    try (JsonParser traverse = tree.traverse(jp.getCodec())) {
                        Object deserialized = traverse.readValueAs(deserializeClass);
                        // A null result from the chosen class is not returned; control falls
                        // through to the fallback stage below.
                        if (deserialized != null) {
                            BackgroundAssetVersionResponseIncludedInner ret = new BackgroundAssetVersionResponseIncludedInner();
                            ret.setActualInstance(deserialized);
                            return ret;
                        }
                    }
                }
                else
                {
                    // An unrecognized type is logged but does not fail the call; the trial parses
                    // below still get a chance.
                    log.warning("BackgroundAssetVersionResponseIncludedInner encountered an unknown type: " + typeName);
                }
            }


            // Fallback state: match counts the candidate classes that parsed without throwing, and
            // deserialized holds the most recent successful result.
            Object deserialized = null;
            // Read once from the context so that all four attempts use the same coercion setting.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // First token of the buffered value, for example START_OBJECT for a JSON object. It is
            // consulted only by the scalar-type checks inside each attempt.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize BackgroundAssetUploadFile
            try {
                // attemptParsing changes only when the target is one of the listed scalar
                // wrappers. BackgroundAssetUploadFile is a model class, so the flag keeps its
                // initial true.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (BackgroundAssetUploadFile.class.equals(Integer.class) || BackgroundAssetUploadFile.class.equals(Long.class) || BackgroundAssetUploadFile.class.equals(Float.class) || BackgroundAssetUploadFile.class.equals(Double.class) || BackgroundAssetUploadFile.class.equals(Boolean.class) || BackgroundAssetUploadFile.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((BackgroundAssetUploadFile.class.equals(Integer.class) || BackgroundAssetUploadFile.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((BackgroundAssetUploadFile.class.equals(Float.class) || BackgroundAssetUploadFile.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (BackgroundAssetUploadFile.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (BackgroundAssetUploadFile.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // A parse that throws is caught below and leaves match unchanged. Only a
                    // normal return counts as a match.
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(BackgroundAssetUploadFile.class);
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'BackgroundAssetUploadFile'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'BackgroundAssetUploadFile'", e);
            }

            // deserialize BackgroundAssetVersionAppStoreRelease
            try {
                // Same coercion gate as the first attempt. The target is a model class, so the
                // flag stays true here too.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (BackgroundAssetVersionAppStoreRelease.class.equals(Integer.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Long.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Float.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Double.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Boolean.class) || BackgroundAssetVersionAppStoreRelease.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((BackgroundAssetVersionAppStoreRelease.class.equals(Integer.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((BackgroundAssetVersionAppStoreRelease.class.equals(Float.class) || BackgroundAssetVersionAppStoreRelease.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (BackgroundAssetVersionAppStoreRelease.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (BackgroundAssetVersionAppStoreRelease.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                // This attempt alone is skipped when the "type" field is exactly
                // "backgroundAssetVersionInternalBetaReleases". Optional.equals compares contents,
                // so an absent type never causes the skip.
                if (attemptParsing && !optTypeName.equals(Optional.of("backgroundAssetVersionInternalBetaReleases"))) {
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(BackgroundAssetVersionAppStoreRelease.class);
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'BackgroundAssetVersionAppStoreRelease'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'BackgroundAssetVersionAppStoreRelease'", e);
            }

            // deserialize BackgroundAssetVersionExternalBetaRelease
            try {
                // Same coercion gate as above; it leaves attemptParsing true for this model class.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (BackgroundAssetVersionExternalBetaRelease.class.equals(Integer.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Long.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Float.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Double.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Boolean.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((BackgroundAssetVersionExternalBetaRelease.class.equals(Integer.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((BackgroundAssetVersionExternalBetaRelease.class.equals(Float.class) || BackgroundAssetVersionExternalBetaRelease.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (BackgroundAssetVersionExternalBetaRelease.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (BackgroundAssetVersionExternalBetaRelease.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // Overwrites any earlier success in deserialized. This matters only when match
                    // ends at 1, because any other count throws.
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(BackgroundAssetVersionExternalBetaRelease.class);
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'BackgroundAssetVersionExternalBetaRelease'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'BackgroundAssetVersionExternalBetaRelease'", e);
            }

            // deserialize BackgroundAssetVersionInternalBetaRelease
            try {
                // Last candidate, with the same coercion gate, which leaves attemptParsing true.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (BackgroundAssetVersionInternalBetaRelease.class.equals(Integer.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Long.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Float.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Double.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Boolean.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((BackgroundAssetVersionInternalBetaRelease.class.equals(Integer.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((BackgroundAssetVersionInternalBetaRelease.class.equals(Float.class) || BackgroundAssetVersionInternalBetaRelease.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (BackgroundAssetVersionInternalBetaRelease.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (BackgroundAssetVersionInternalBetaRelease.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // After this attempt, match can range from 0 to 4, depending on how many
                    // readValueAs calls returned normally.
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(BackgroundAssetVersionInternalBetaRelease.class);
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'BackgroundAssetVersionInternalBetaRelease'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'BackgroundAssetVersionInternalBetaRelease'", e);
            }

            // Only a single success is accepted. For example, if both release models parse the
            // same object, match is 2 and the call throws even though deserialized holds a value.
            if (match == 1) {
                BackgroundAssetVersionResponseIncludedInner ret = new BackgroundAssetVersionResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            // The message reports the actual count, so 0 means no candidate parsed and a number
            // above 1 means the input was ambiguous.
            throw new IOException(String.format("Failed deserialization for BackgroundAssetVersionResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public BackgroundAssetVersionResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // Jackson calls this for a JSON null, so a null in the included array fails instead of
            // producing an empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "BackgroundAssetVersionResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Leaves the wrapper empty. The deserializer uses this constructor and then fills the wrapper
     * through setActualInstance.
     */
    public BackgroundAssetVersionResponseIncludedInner()
    {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Each typed constructor routes through setActualInstance, so the same type check applies as
     * for a later set.
     */
    public BackgroundAssetVersionResponseIncludedInner(BackgroundAssetUploadFile o)
    {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Same pattern for the App Store release model: base setup, then the checked set.
     */
    public BackgroundAssetVersionResponseIncludedInner(BackgroundAssetVersionAppStoreRelease o)
    {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Same pattern for the external beta release model.
     */
    public BackgroundAssetVersionResponseIncludedInner(BackgroundAssetVersionExternalBetaRelease o)
    {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Same pattern for the internal beta release model.
     */
    public BackgroundAssetVersionResponseIncludedInner(BackgroundAssetVersionInternalBetaRelease o)
    {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Runs once when the class loads and fills the public static schemas map with the four
     * candidate classes. JSON.registerDescendants receives a Collections.unmodifiableMap view,
     * which is a read-only wrapper over this same HashMap rather than a copy.
     */
    static
    {
        schemas.put("BackgroundAssetUploadFile", BackgroundAssetUploadFile.class);
        schemas.put("BackgroundAssetVersionAppStoreRelease", BackgroundAssetVersionAppStoreRelease.class);
        schemas.put("BackgroundAssetVersionExternalBetaRelease", BackgroundAssetVersionExternalBetaRelease.class);
        schemas.put("BackgroundAssetVersionInternalBetaRelease", BackgroundAssetVersionInternalBetaRelease.class);
        JSON.registerDescendants(BackgroundAssetVersionResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Returns the shared static map itself, not the read-only view, so every instance sees the
     * same four entries.
     */
    @Override
    public Map<String, Class<?>> getSchemas()
    {
        return BackgroundAssetVersionResponseIncludedInner.schemas;
    }

    /**
     * Get the actual instance, which can be the following:
     * BackgroundAssetUploadFile, BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease, BackgroundAssetVersionInternalBetaRelease
     *
     * @return The actual instance (BackgroundAssetUploadFile, BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease, BackgroundAssetVersionInternalBetaRelease)
     */
    @Override
    public Object getActualInstance()
    {
        return super.getActualInstance();
    }

    /**
     * Set the actual instance, which can be the following:
     * BackgroundAssetUploadFile, BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease, BackgroundAssetVersionInternalBetaRelease
     *
     * @param instance The actual instance (BackgroundAssetUploadFile, BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease, BackgroundAssetVersionInternalBetaRelease)
     * @throws RuntimeException if the type is invalid
     */
    @Override
    public void setActualInstance(Object instance)
    {
        // Candidates are checked in a fixed order and the first class that JSON.isInstanceOf
        // accepts wins. Each call gets a new empty HashSet.
        if (JSON.isInstanceOf(BackgroundAssetUploadFile.class, instance, new HashSet<Class<?>>()))
        {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(BackgroundAssetVersionAppStoreRelease.class, instance, new HashSet<Class<?>>()))
        {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(BackgroundAssetVersionExternalBetaRelease.class, instance, new HashSet<Class<?>>()))
        {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(BackgroundAssetVersionInternalBetaRelease.class, instance, new HashSet<Class<?>>()))
        {
            super.setActualInstance(instance);
            return;
        }

        // Reached when none of the four checks accepts the value. Because constructors call this
        // method, they can throw the same exception.
        throw new RuntimeException("Invalid instance type. Must be BackgroundAssetUploadFile, BackgroundAssetVersionAppStoreRelease, BackgroundAssetVersionExternalBetaRelease, BackgroundAssetVersionInternalBetaRelease");
    }

    /**
     * Get the actual instance of `BackgroundAssetUploadFile`. If the actual instance is not `BackgroundAssetUploadFile`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BackgroundAssetUploadFile`
     * @throws ClassCastException if the instance is not `BackgroundAssetUploadFile`
     */
    public BackgroundAssetUploadFile getBackgroundAssetUploadFile() throws ClassCastException
    {
        // The cast is unchecked until run time. A null stored instance casts without error and is
        // returned as null.
        return (BackgroundAssetUploadFile)super.getActualInstance();
    }

    /**
     * Get the actual instance of `BackgroundAssetVersionAppStoreRelease`. If the actual instance is not `BackgroundAssetVersionAppStoreRelease`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BackgroundAssetVersionAppStoreRelease`
     * @throws ClassCastException if the instance is not `BackgroundAssetVersionAppStoreRelease`
     */
    public BackgroundAssetVersionAppStoreRelease getBackgroundAssetVersionAppStoreRelease() throws ClassCastException
    {
        // Throws ClassCastException when the wrapper holds any of the other three models.
        return (BackgroundAssetVersionAppStoreRelease)super.getActualInstance();
    }

    /**
     * Get the actual instance of `BackgroundAssetVersionExternalBetaRelease`. If the actual instance is not `BackgroundAssetVersionExternalBetaRelease`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BackgroundAssetVersionExternalBetaRelease`
     * @throws ClassCastException if the instance is not `BackgroundAssetVersionExternalBetaRelease`
     */
    public BackgroundAssetVersionExternalBetaRelease getBackgroundAssetVersionExternalBetaRelease() throws ClassCastException
    {
        // Same cast-based access for the external beta release model.
        return (BackgroundAssetVersionExternalBetaRelease)super.getActualInstance();
    }

    /**
     * Get the actual instance of `BackgroundAssetVersionInternalBetaRelease`. If the actual instance is not `BackgroundAssetVersionInternalBetaRelease`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BackgroundAssetVersionInternalBetaRelease`
     * @throws ClassCastException if the instance is not `BackgroundAssetVersionInternalBetaRelease`
     */
    public BackgroundAssetVersionInternalBetaRelease getBackgroundAssetVersionInternalBetaRelease() throws ClassCastException
    {
        // Same cast-based access for the internal beta release model.
        return (BackgroundAssetVersionInternalBetaRelease)super.getActualInstance();
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        // A null prefix selects the unbracketed form in the two-argument overload.
        return toUrlQueryString(null);
    }

    /**
     * Convert the instance into URL query string.
     *
     * @param prefix prefix of the query string
     * @return URL query string
     */
    public String toUrlQueryString(String prefix) {
        // With a null prefix, suffix stays empty, so keys come out bare, for example "one_of_1".
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // With prefix "inc", the key passed down becomes "inc[one_of_1]" because the bracket pair
        // is added around the index.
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

        // At most one entry is ever added before returning, so the result is exactly the wrapped
        // model's own query string.
        StringJoiner joiner = new StringJoiner("&");

        // check to see if it's a composed schema (allOf, anyOf, oneOf) by checking getActualInstance()
        // through the potential oneOf/anyOf classes
        if (getActualInstance() instanceof BackgroundAssetVersionInternalBetaRelease) {
            // The instanceof tests run in the order internal beta, external beta, App Store,
            // upload file, which gives them indices 0 to 3. This order differs from the order in
            // setActualInstance and the schemas map.
            if (getActualInstance() != null) {
                // Example: with prefix "inc" and an internal beta release inside, the model is
                // asked to render with prefix "inc[one_of_0]".
                joiner.add(((BackgroundAssetVersionInternalBetaRelease) getActualInstance()).toUrlQueryString(prefix + "one_of_" + 0 + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof BackgroundAssetVersionExternalBetaRelease) {
            if (getActualInstance() != null) {
                // An external beta release gets index 1, for example "inc[one_of_1]".
                joiner.add(((BackgroundAssetVersionExternalBetaRelease) getActualInstance()).toUrlQueryString(prefix + "one_of_" + 1 + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof BackgroundAssetVersionAppStoreRelease) {
            if (getActualInstance() != null) {
                // An App Store release gets index 2 in the generated key.
                joiner.add(((BackgroundAssetVersionAppStoreRelease) getActualInstance()).toUrlQueryString(prefix + "one_of_" + 2 + suffix));
            }
            return joiner.toString();
        }
        if (getActualInstance() instanceof BackgroundAssetUploadFile) {
            if (getActualInstance() != null) {
                // An upload file gets index 3, even though its class is checked first in
                // setActualInstance.
                joiner.add(((BackgroundAssetUploadFile) getActualInstance()).toUrlQueryString(prefix + "one_of_" + 3 + suffix));
            }
            return joiner.toString();
        }
        // When no instance is set, none of the instanceof tests match, so the caller receives null
        // rather than an empty string.
        return null;
    }
}
