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
 * Jackson reads and writes this wrapper only through the nested serializer and deserializer below,
 * which treat the value as exactly one of MusicContributor or Song.
 */
@JsonDeserialize(using = MusicContributorSongRolesResponseIncludedInner.MusicContributorSongRolesResponseIncludedInnerDeserializer.class)
@JsonSerialize(using = MusicContributorSongRolesResponseIncludedInner.MusicContributorSongRolesResponseIncludedInnerSerializer.class)
public class MusicContributorSongRolesResponseIncludedInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(MusicContributorSongRolesResponseIncludedInner.class.getName());

    public static class MusicContributorSongRolesResponseIncludedInnerSerializer extends StdSerializer<MusicContributorSongRolesResponseIncludedInner> {
        public MusicContributorSongRolesResponseIncludedInnerSerializer(Class<MusicContributorSongRolesResponseIncludedInner> t) {
            super(t);
        }

        public MusicContributorSongRolesResponseIncludedInnerSerializer() {
            this(null);
        }

        @Override
        public void serialize(MusicContributorSongRolesResponseIncludedInner value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Writes the wrapped instance itself, so the JSON has no extra wrapper level. If no
            // instance was set, Jackson writes a JSON null.
            jgen.writeObject(value.getActualInstance());
        }
    }

    public static class MusicContributorSongRolesResponseIncludedInnerDeserializer extends StdDeserializer<MusicContributorSongRolesResponseIncludedInner> {
        public MusicContributorSongRolesResponseIncludedInnerDeserializer() {
            this(MusicContributorSongRolesResponseIncludedInner.class);
        }

        public MusicContributorSongRolesResponseIncludedInnerDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public MusicContributorSongRolesResponseIncludedInner deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The input is buffered as a tree once, because the parser can be consumed only once
            // and each candidate below needs its own fresh traversal from the start.
            JsonNode tree = jp.readValueAsTree();
            Object deserialized = null;
            boolean typeCoercion = ctxt.isEnabled(MapperFeature.ALLOW_COERCION_OF_SCALARS);
            int match = 0;
            // Only the first token is needed, for the scalar-coercion checks on each candidate.
            JsonToken token = tree.traverse(jp.getCodec()).nextToken();
            // deserialize MusicContributor
            try {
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
                // The candidate counts only when its type resolves to a known value. An exception
                // here, including a null type, is caught below and treated as no match.
                MusicContributor potentialMatch = tree.traverse(jp.getCodec()).readValueAs(MusicContributor.class);
                if (!potentialMatch.getType().isUnknownDefaultCase()) {
                  deserialized = potentialMatch;
                  // Both candidates are always tried, even after a match, so input that fits both
                  // is detected rather than silently taking the first.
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
            // deserialize Song
            try {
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

            // Exactly one match is required. Zero matches, or both matching, ends in the
            // IOException below.
            if (match == 1) {
                MusicContributorSongRolesResponseIncludedInner ret = new MusicContributorSongRolesResponseIncludedInner();
                ret.setActualInstance(deserialized);
                return ret;
            }
            throw new IOException(String.format("Failed deserialization for MusicContributorSongRolesResponseIncludedInner: %d classes match result, expected 1", match));
        }

        /**
         * Handle deserialization of the 'null' value.
         */
        @Override
        public MusicContributorSongRolesResponseIncludedInner getNullValue(DeserializationContext ctxt) throws JsonMappingException {
            // A literal JSON null is rejected outright rather than yielding an empty wrapper.
            throw new JsonMappingException(ctxt.getParser(), "MusicContributorSongRolesResponseIncludedInner cannot be null");
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // These keys are the schema names used for the oneOf lookup. They run in static init,
        // before any instance exists.
        schemas.put("MusicContributor", MusicContributor.class);
        schemas.put("Song", Song.class);
        // Registers the two candidate classes with the shared JSON helper under the names above,
        // as a read-only view.
        JSON.registerDescendants(MusicContributorSongRolesResponseIncludedInner.class, Collections.unmodifiableMap(schemas));
    }

    public MusicContributorSongRolesResponseIncludedInner() {
        // Every constructor tags the schema as "oneOf". The no-argument form leaves the instance
        // unset until setActualInstance or deserialization fills it.
        super("oneOf", Boolean.FALSE);
    }

    public MusicContributorSongRolesResponseIncludedInner(MusicContributor o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public MusicContributorSongRolesResponseIncludedInner(Song o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return MusicContributorSongRolesResponseIncludedInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * MusicContributor, Song
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // MusicContributor is checked before Song. Each check gets a fresh visited set, so the
        // checks share no state.
        if (JSON.isInstanceOf(MusicContributor.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        if (JSON.isInstanceOf(Song.class, instance, new HashSet<Class<?>>())) {
            super.setActualInstance(instance);
            return;
        }

        // Any object that is neither type is refused, and the previously held instance is left
        // unchanged.
        throw new RuntimeException("Invalid instance type. Must be MusicContributor, Song");
    }

    /**
     * Get the actual instance, which can be the following:
     * MusicContributor, Song
     *
     * @return The actual instance (MusicContributor, Song)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `MusicContributor`. If the actual instance is not `MusicContributor`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `MusicContributor`
     * @throws ClassCastException if the instance is not `MusicContributor`
     */
    public MusicContributor getMusicContributor() throws ClassCastException {
        // Casting an unset (null) instance returns null rather than throwing.
        return (MusicContributor)super.getActualInstance();
    }
    /**
    * Get the actual instance of `Song`. If the actual instance is not `Song`,
    * the ClassCastException will be thrown.
    *
    * @return The actual instance of `Song`
    * @throws ClassCastException if the instance is not `Song`
    */
    public Song getSong() throws ClassCastException {
        return (Song)super.getActualInstance();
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
    String containerSuffix = "";
    String containerPrefix = "";
    // With no prefix, keys are plain names. With a prefix, each key is wrapped in brackets, e.g.
    // prefix "included" gives "included[one_of_0]".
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

    // check to see if it's a oneOf class
    if (getActualInstance() instanceof MusicContributor) {
      if (getActualInstance() != null) {
        // The inner key names the oneOf position (0 for MusicContributor, 1 for Song), not the
        // field name.
        joiner.add(((MusicContributor)getActualInstance()).toUrlQueryString(prefix + "one_of_0" + suffix));
      }
      return joiner.toString();
    }

    if (getActualInstance() instanceof Song) {
      if (getActualInstance() != null) {
        joiner.add(((Song)getActualInstance()).toUrlQueryString(prefix + "one_of_1" + suffix));
      }
      return joiner.toString();
    }

    // Reached only when no instance is set, since instanceof is false for null. This returns null,
    // not an empty string.
    return null;
  }

}
