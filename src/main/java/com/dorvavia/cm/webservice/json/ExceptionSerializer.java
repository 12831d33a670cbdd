/*
 * Writes any exception as a JSON object with a single message field, leaving out its type, cause
 * and stack trace.
 */
package com.dorvavia.cm.webservice.json;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ExceptionSerializer extends JsonSerializer<Exception> {
    @Override
    public void serialize(Exception value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeStringField("message", value.getMessage());
        jgen.writeEndObject();
    }
}
