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
 * Class that represents a oneOf of the schemas Person, Provider and UserModule.
 */
@JsonDeserialize(using = ActorsResponseIncludedOneOf.ActorsResponseIncludedOneOfDeserializer.class)
@JsonSerialize(using = ActorsResponseIncludedOneOf.ActorsResponseIncludedOneOfSerializer.class)
public class ActorsResponseIncludedOneOf extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ActorsResponseIncludedOneOf.class.getName());

    public static class ActorsResponseIncludedOneOfSerializer extends StdSerializer<ActorsResponseIncludedOneOf> {
        public ActorsResponseIncludedOneOfSerializer(Class<ActorsResponseIncludedOneOf> t) {
            super(t);
        }

        public ActorsResponseIncludedOneOfSerializer() {
            this(null);
        }

        @Override
        public void serialize(ActorsResponseIncludedOneOf value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ActorsResponseIncludedOneOfDeserializer extends StdDeserializer<ActorsResponseIncludedOneOf> {
        public ActorsResponseIncludedOneOfDeserializer() {
            this(ActorsResponseIncludedOneOf.class);
        }

        public ActorsResponseIncludedOneOfDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ActorsResponseIncludedOneOf deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The whole value is buffered as a tree so it can be replayed once per candidate
            // schema; the parser itself can only be read once.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Read once and reused by every candidate so each scalar check sees the same coercion
            // setting.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // Only the first token is inspected, from a fresh traversal, so the scalar checks can
            // tell numbers, booleans and strings apart without touching the candidate parses.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Person
            try {
                // The scalar gate below never applies here because Person is not a boxed scalar or
                // String, so parsing is always attempted.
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
                    // Each candidate gets its own traversal of the tree; a failed earlier attempt
                    // leaves nothing half-consumed for the next one.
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
                // As with Person, Provider is not a scalar type, so this stays true and the parse
                // is always tried.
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
                // UserModule is not a scalar type either, so parsing is always attempted.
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

            // Exactly one schema must accept the input: zero matches means no schema fits, and two
            // or more means the input is ambiguous; both throw.
            if (match == 1) {
                ActorsResponseIncludedOneOf ret = new ActorsResponseIncludedOneOf();
                // This goes through the checking setter, so a parsed value that is not one of the
                // three types would still be rejected here.
                ret.setActualInstance(deserialized);
                return ret;
            }
            // The count is put in the message so a failure shows whether nothing matched or
            // several did; the per-schema causes are logged only at FINER.
            throw new IOException(String.format("Failed deserialization for ActorsResponseIncludedOneOf: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public ActorsResponseIncludedOneOf getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null cannot become this type, so null is refused rather than returned as an
            // empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "ActorsResponseIncludedOneOf cannot be null");
        }
    }


    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // The keys are the schema names that the registration below maps to their classes.
        schemas.put("Person", Person.class);
        schemas.put("Provider", Provider.class);
        schemas.put("UserModule", UserModule.class);
        // The registry gets a read-only view, but this public map itself can still be changed, and
        // changes would show through that view.
        JSON.registerDescendants(ActorsResponseIncludedOneOf.class, Collections.unmodifiableMap(schemas));
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        // The shared static map is returned directly, not a copy.
        return ActorsResponseIncludedOneOf.schemas;
    }

    /**
     * Constructor for the oneOf schema.
     */
    public ActorsResponseIncludedOneOf() {
        // Without an instance, getActualInstance returns whatever the base class holds until a
        // setter is called.
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Constructor with a base schema instance.
     *
     * @param o The base schema instance
     */
    public ActorsResponseIncludedOneOf(Person o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorsResponseIncludedOneOf(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorsResponseIncludedOneOf(UserModule o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }


    /**
     * Set the instance that matches the oneOf child schema, check the instance parameter valid against the oneOf child schemas:
     * Person, Provider, UserModule
     * <p>
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // The checks are tried in order and stop at the first match, so an object that passes more
        // than one check is stored without trying the rest.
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

        // Null or any other type ends here, so the wrapper only ever holds one of the three listed
        // types.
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
     * Get the actual instance of `Person`. If the actual instance is not `Person`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Person`
     * @throws ClassCastException if the instance is not `Person`
     */
    public Person getPerson() throws ClassCastException {
        // The cast is unchecked against the stored type; a Provider or UserModule stored here
        // throws ClassCastException.
        return (Person) super.getActualInstance();
    }


    /**
     * Get the actual instance of `Provider`. If the actual instance is not `Provider`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Provider`
     * @throws ClassCastException if the instance is not `Provider`
     */
    public Provider getProvider() throws ClassCastException {
        return (Provider) super.getActualInstance();
    }


    /**
     * Get the actual instance of `UserModule`. If the actual instance is not `UserModule`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `UserModule`
     * @throws ClassCastException if the instance is not `UserModule`
     */
    public UserModule getUserModule() throws ClassCastException {
        return (UserModule) super.getActualInstance();
    }

}
