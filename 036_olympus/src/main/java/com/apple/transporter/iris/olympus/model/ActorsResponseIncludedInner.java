/*
 * Wraps a JSON value that must be exactly one of three shapes: Person, Provider or UserModule. The
 * decoded object is held as the actual instance. Jackson reads through the nested deserializer,
 * which buffers the input as a tree and tries each of the three types in turn. It keeps the result
 * only when exactly one of them parses and reports a known type case. Writing goes through the
 * nested serializer, which emits the held object directly. The schemas map is filled and
 * registered with JSON when the class loads. setActualInstance guards every store, and
 * toUrlQueryString forwards to the held object under an indexed key.
 */
package com.apple.transporter.iris.olympus.model;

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
 * ActorsResponseIncludedInner
 */
@JsonDeserialize(using = ActorsResponseIncludedInner.ActorsResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = ActorsResponseIncludedInner.ActorsResponseIncludedInnerSerializer.class)
public class ActorsResponseIncludedInner extends AbstractOpenApiSchema {
    /**
     * The deserializer uses this logger to record, at FINER level, which candidate types matched
     * or failed and the exception behind each failure.
     */
    private static final Logger log = Logger.getLogger(ActorsResponseIncludedInner.class.getName());

    public static class ActorsResponseIncludedInnerSerializer extends StdSerializer<ActorsResponseIncludedInner> {
        public ActorsResponseIncludedInnerSerializer(Class<ActorsResponseIncludedInner> t) {
            super(t);
        }

        public ActorsResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(ActorsResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Writes only the held object, so the output JSON is the Person, Provider or
            // UserModule itself rather than an object wrapping it; the provider argument is not
            // consulted.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class ActorsResponseIncludedInnerDeserializer extends StdDeserializer<ActorsResponseIncludedInner> {
        public ActorsResponseIncludedInnerDeserializer() {
            this(ActorsResponseIncludedInner.class);
        }

        public ActorsResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public ActorsResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // The input is read once into a tree so that each candidate type can start its own
            // traversal from the beginning; the parser itself can only be consumed once.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            // Read only by the scalar checks below, which take effect only when a candidate type
            // is a boxed number, Boolean or String.
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            // Counts the candidates that parsed and passed their type check; the result is
            // accepted only when this ends at exactly 1.
            int match = 0;
            // The first token of the value, such as START_OBJECT for a JSON object, decides
            // whether a scalar candidate is worth trying when coercion is off.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize Person
            try {
                // Person is none of the six scalar classes tested below, so that branch is skipped
                // and parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Person.class.equals(Integer.class) || Person.class.equals(Long.class)
                        || Person.class.equals(Float.class) || Person.class.equals(Double.class)
                        || Person.class.equals(Boolean.class) || Person.class.equals(String.class)) {
                    // For a scalar candidate, enabled coercion allows any token; otherwise the
                    // token must fit the type, for example VALUE_NUMBER_INT for Integer or Long,
                    // or VALUE_STRING for String.
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Person.class.equals(Integer.class) || Person.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Person.class.equals(Float.class) || Person.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Person.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Person.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    // Each candidate gets a fresh traversal of the buffered tree; any exception
                    // thrown here or by the check below is caught and counted as no match.
                    Person potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Person.class);
                    // A successful parse is not enough: the value returned by getType() must not
                    // be the unknown default case, so input that parses but carries an
                    // unrecognised type is not counted as Person.
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        // deserialized is overwritten by each later match, but it is only used
                        // when exactly one candidate matched, so the order of the three attempts
                        // does not change the outcome.
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'Person'");
                    }
                }

            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Person'", e);
            }
            // deserialize Provider
            try {
                // As with Person, Provider is not a scalar class, so parsing is always attempted.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (Provider.class.equals(Integer.class) || Provider.class.equals(Long.class)
                        || Provider.class.equals(Float.class) || Provider.class.equals(Double.class)
                        || Provider.class.equals(Boolean.class) || Provider.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((Provider.class.equals(Integer.class) || Provider.class.equals(Long.class))
                                && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((Provider.class.equals(Float.class) || Provider.class.equals(Double.class))
                                && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (Provider.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (Provider.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    Provider potentialMatch = tree.traverse(jp.getCodec()).readValueAs(Provider.class);
                    // A Provider whose getType() reports the unknown default case is not counted
                    // as a match.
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
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'Provider'", e);
            }
            // deserialize UserModule
            try {
                // UserModule follows the same steps: it is not a scalar class, and a parse only
                // counts if its type is a known case.
                boolean attemptParsing = true;
                // ensure that we respect type coercion as set on the client ObjectMapper
                if (UserModule.class.equals(Integer.class) || UserModule.class.equals(Long.class)
                        || UserModule.class.equals(Float.class) || UserModule.class.equals(Double.class)
                        || UserModule.class.equals(Boolean.class) || UserModule.class.equals(String.class)) {
                    attemptParsing = typeCoercion;
                    if (!attemptParsing) {
                        attemptParsing |= ((UserModule.class.equals(Integer.class)
                                || UserModule.class.equals(Long.class)) && token == JsonToken.VALUE_NUMBER_INT);
                        attemptParsing |= ((UserModule.class.equals(Float.class)
                                || UserModule.class.equals(Double.class)) && token == JsonToken.VALUE_NUMBER_FLOAT);
                        attemptParsing |= (UserModule.class.equals(Boolean.class)
                                && (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE));
                        attemptParsing |= (UserModule.class.equals(String.class) && token == JsonToken.VALUE_STRING);
                    }
                }
                if (attemptParsing) {
                    boolean didMatch = false;
                    UserModule potentialMatch = tree.traverse(jp.getCodec()).readValueAs(UserModule.class);
                    if (!potentialMatch.getType().isUnknownDefaultCase()) {
                        deserialized = potentialMatch;
                        match++;
                        didMatch = true;
                    }
                    if (didMatch) {
                        log.log(Level.FINER, "Input data matches schema 'UserModule'");
                    }
                }

            } catch (Exception e) {
                // deserialization failed, continue
                log.log(Level.FINER, "Input data does not match schema 'UserModule'", e);
            }

            // Zero matches means no candidate fit; two or more means the input was ambiguous. For
            // example, if Person and Provider both parse with known types, match is 2 and the
            // exception reports "2 classes match result, expected 1".
            if (match == 1) {
                ActorsResponseIncludedInner ret = new ActorsResponseIncludedInner();
                // setActualInstance checks the decoded object against the three types again before
                // storing it.
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format(
                    "Failed deserialization for ActorsResponseIncludedInner: %d classes match result, expected 1",
                    match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public ActorsResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A JSON null is refused outright instead of producing an empty wrapper; Jackson calls
            // this method when it meets a null token for this type.
            throw new JsonMappingException(ctxt.getParser(), "ActorsResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    static {
        // Keys are schema names and values the classes they decode to; the map itself stays public
        // and mutable, while JSON receives an unmodifiable view of it.
        schemas.put("Person", Person.class);
        schemas.put("Provider", Provider.class);
        schemas.put("UserModule", UserModule.class);
        JSON.registerDescendants(ActorsResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    /**
     * Leaves the actual instance unset; the deserializer creates the wrapper this way and then
     * calls setActualInstance.
     */
    public ActorsResponseIncludedInner() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * The typed constructors route through setActualInstance, so the same type check applies as
     * for a value set later.
     */
    public ActorsResponseIncludedInner(Person o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorsResponseIncludedInner(Provider o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public ActorsResponseIncludedInner(UserModule o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        // Returns the shared static map rather than a copy, so a change made through it is seen by
        // every instance.
        return ActorsResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check the instance
     * parameter is valid for the oneOf child schemas: Person, Provider, UserModule
     *
     * It could be an instance of the 'oneOf' schemas. The oneOf child schemas may
     * themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Candidates are tested in the order Person, Provider, UserModule, and the first accepted
        // one stores the value; each JSON.isInstanceOf call gets its own new set.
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

        // An object that none of the three checks accepts is refused with an unchecked exception
        // and is not stored.
        throw new RuntimeException("Invalid instance type. Must be Person, Provider, UserModule");
    }

    /**
     * Get the actual instance, which can be the following: Person, Provider,
     * UserModule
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
        // A null actual instance casts without error and is returned as null; only a non-null
        // object of another type throws.
        return (Person) super.getActualInstance();
    }

    /**
     * Get the actual instance of `Provider`. If the actual instance is not
     * `Provider`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `Provider`
     * @throws ClassCastException if the instance is not `Provider`
     */
    public Provider getProvider() throws ClassCastException {
        return (Provider) super.getActualInstance();
    }

    /**
     * Get the actual instance of `UserModule`. If the actual instance is not
     * `UserModule`, the ClassCastException will be thrown.
     *
     * @return The actual instance of `UserModule`
     * @throws ClassCastException if the instance is not `UserModule`
     */
    public UserModule getUserModule() throws ClassCastException {
        return (UserModule) super.getActualInstance();
    }

    /**
     * Convert the instance into URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        // A null prefix selects the flat form, so the nested key is just "one_of_0", "one_of_1" or
        // "one_of_2".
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
        // With a prefix such as "actor", a Provider is written under the key "actor[one_of_0]";
        // without a prefix, it is written under "one_of_0".
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject, e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // check for `Provider`
        if (getActualInstance() instanceof Provider) {
            // The index in each key follows the order of these checks (Provider 0, UserModule 1,
            // Person 2), not the order of the schemas map or of setActualInstance.
            if (getActualInstance() != null) {
                joiner.add(((Provider) getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
            }
            // Only the first matching branch runs, so the joiner holds at most one entry and the
            // string is that object's own query output.
            return joiner.toString();
        }
        // check for `UserModule`
        if (getActualInstance() instanceof UserModule) {
            if (getActualInstance() != null) {
                joiner.add(((UserModule) getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
            }
            return joiner.toString();
        }
        // check for `Person`
        if (getActualInstance() instanceof Person) {
            if (getActualInstance() != null) {
                joiner.add(((Person) getActualInstance()).toUrlQueryString(prefix + "one_of_2" + suffix));
            }
            return joiner.toString();
        }
        // Reached when no instance is held, because instanceof is false for null.
        return null;
    }
}
