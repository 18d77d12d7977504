/*
 * Jackson deserializer that reads an ISO-8601 instant string, such as one ending in Z, into a
 * ZonedDateTime in UTC. Text that cannot be parsed is logged as a warning and yields null instead
 * of failing deserialization.
 */
package com.apple.transporter.core.jackson;

import com.apple.transporter.core.log.Logger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class IsoInstantDeserializer extends StdDeserializer<ZonedDateTime> {
    private static final long serialVersionUID = -8214543240323081026L;

    public IsoInstantDeserializer() { this((Class<Object>)null); }
    public IsoInstantDeserializer(Class<?> vc) { super(vc); }
    
    /*(non-Javadoc)
     * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
     */
    @Override
    public ZonedDateTime deserialize(JsonParser jsonparser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Takes the text of the current JSON token as the timestamp to parse.
        String sessionExpirationString = jsonparser.getText();
        try {
            // ISO_INSTANT alone parses only an instant with no zone, so ZonedDateTime::from would
            // fail; withZone(UTC) supplies the zone that conversion needs.
            return DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC).parse(sessionExpirationString, ZonedDateTime::from);
        } catch(DateTimeParseException dtpx) {
            Logger.warn("Could not parse the session expiration timestamp: " + sessionExpirationString + ".", dtpx);
            // The caller receives null in place of a date, so the target field is left unset.
            return null;
        }
    }
}
