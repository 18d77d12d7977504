package com.apple.transporter.iris.session.model;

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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The included object
 */
@JsonDeserialize(using = ActorResponseIncludedOneOf.ActorResponseIncludedOneOfDeserializer.class)
@JsonSerialize(using = ActorResponseIncludedOneOf.ActorResponseIncludedOneOfSerializer.class)
public class ActorResponseIncludedOneOf extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ActorResponseIncludedOneOf.class.getName());

    /**
     * Writes only the wrapped value, so the JSON has no oneOf envelope and matches whichever
     * schema the value belongs to.
     */
    public static class ActorResponseIncludedOneOfSerializer extends StdSerializer<ActorResponseIncludedOneOf> {
        public ActorResponseIncludedOneOfSerializer(Class<ActorResponseIncludedOneOf> t) {
            super(t);
        }

        public ActorResponseIncludedOneOfSerializer() {
            this(null);
        }

        @Override
        public void serialize(ActorResponseIncludedOneOf value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ActorResponseIncludedOneOfDeserializer extends StdDeserializer<ActorResponseIncludedOneOf> {
        public ActorResponseIncludedOneOfDeserializer() {
            this(ActorResponseIncludedOneOf.class);
        }

        public ActorResponseIncludedOneOfDeserializer(Class<?> vc) {
            super(vc);
        }
        
        @Override
        public ActorResponseIncludedOneOf deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads the whole tree once and re-traverses it for each candidate, because the parser
            // stream can be consumed only once.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            // Counts how many candidate schemas parse; only one match gives a usable result.
            int match = 0;
            // The first token of the tree is only used by the scalar coercion checks below.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Person
            try {
                // For model classes the scalar checks never hold, so parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Person.class.equals(Integer.class) || Person.class.equals(Long.class) || Person.class.equals(Float.class) || Person.class.equals(Double.class) || Person.class.equals(Boolean.class) || Person.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Person.class.equals(Integer.class) || Person.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Person.class.equals(Float.class) || Person.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Person.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Person.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    // A later successful candidate overwrites this value, but match then exceeds
                    // 1, so a conflicting result is never returned.
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(Person.class);
                    // TODO: there is no validation against JSON schema constraints
                    // (min, max, enum, pattern...), this does not perform a strict JSON
                    // validation, which means the 'match' count may be higher than it should be.
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'Person'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Person'", e);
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
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(Provider.class);
                    // TODO: there is no validation against JSON schema constraints
                    // (min, max, enum, pattern...), this does not perform a strict JSON
                    // validation, which means the 'match' count may be higher than it should be.
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'Provider'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Provider'", e);
            }

            // deserialize UserModule
            try {
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (UserModule.class.equals(Integer.class) || UserModule.class.equals(Long.class) || UserModule.class.equals(Float.class) || UserModule.class.equals(Double.class) || UserModule.class.equals(Boolean.class) || UserModule.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((UserModule.class.equals(Integer.class) || UserModule.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((UserModule.class.equals(Float.class) || UserModule.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (UserModule.class.equals(Boolean.class) && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (UserModule.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    deserialized = tree.traverse(jp.getCodec()).readValueAs(UserModule.class);
                    // TODO: there is no validation against JSON schema constraints
                    // (min, max, enum, pattern...), this does not perform a strict JSON
                    // validation, which means the 'match' count may be higher than it should be.
                    match++;
                    log.log(Level.FINER, "Input data matches schema 'UserModule'");
                }
            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'UserModule'", e);
            }

            // Exactly one match is accepted; zero matches, or several because loosely shaped JSON
            // fits more than one class, both fail with an IOException.
            if (match == 1) {
                ActorResponseIncludedOneOf ret = new ActorResponseIncludedOneOf();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for ActorResponseIncludedOneOf: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public ActorResponseIncludedOneOf getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // An explicit JSON null is rejected, so this type can never deserialize to null.
            throw new JsonMappingException(ctxt.getParser(), "ActorResponseIncludedOneOf cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public ActorResponseIncludedOneOf() {
        // Marks the schema as oneOf and not nullable; the actual instance stays unset until
        // assigned.
        super("oneOf", Boolean.FALSE);
    }

    public ActorResponseIncludedOneOf(Person o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorResponseIncludedOneOf(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorResponseIncludedOneOf(UserModule o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        schemas.put("Person", Person.class);
        schemas.put("Provider", Provider.class);
        schemas.put("UserModule", UserModule.class);
        JSON.registerDescendants(ActorResponseIncludedOneOf.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ActorResponseIncludedOneOf.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * Person, Provider, UserModule
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Checks candidates in the order Person, Provider, UserModule, and the first match is
        // stored; a fresh set is passed on each call.
        if (JSON.isInstanceOf(Person.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Provider.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(UserModule.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any other type, including null unless a candidate accepts it, is rejected with an
        // unchecked exception.
        throw new RuntimeException("Invalid instance type. Must be Person, Provider, UserModule");
    }

    /**
     * Get the actual instance, which can be the following:
     * Person, Provider, UserModule
     *
     * @return The actual instance (Person, Provider, UserModule)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `Person`. If the actual instance
     * is not `Person`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `Person`
     * @throws ClassCastException if the instance is not `Person`
     */
    public Person getPerson() throws ClassCastException {
        // Casts without checking, so calling the wrong typed getter throws ClassCastException; a
        // null instance returns null.
        return (Person) super.getActualInstance();
    }

    /**
     * Get the actual instance of `Provider`. If the actual instance
     * is not `Provider`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `Provider`
     * @throws ClassCastException if the instance is not `Provider`
     */
    public Provider getProvider() throws ClassCastException {
        return (Provider) super.getActualInstance();
    }

    /**
     * Get the actual instance of `UserModule`. If the actual instance
     * is not `UserModule`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `UserModule`
     * @throws ClassCastException if the instance is not `UserModule`
     */
    public UserModule getUserModule() throws ClassCastException {
        return (UserModule) super.getActualInstance();
    }
}
