/*
 * Jackson serializer that writes a ZonedDateTime as an ISO-8601 instant string in UTC. This is the
 * form IsoInstantDeserializer parses back.
 */
package com.apple.transporter.core.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class IsoInstantSerializer extends StdSerializer<ZonedDateTime> {
    private static final long serialVersionUID = -8045642196984486455L;

    public IsoInstantSerializer() { this((Class<ZonedDateTime>)null); }
    public IsoInstantSerializer(Class<ZonedDateTime> vc) { super(vc); }
    
    /*(non-Javadoc)
     * @see com.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
     */
    @Override
    public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // ISO_INSTANT formats the underlying instant, so any offset is normalised to UTC with a
        // trailing Z; for example, 10:00 at +02:00 is written as 08:00Z.
        gen.writeString(DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC).format(value));
    }
}
