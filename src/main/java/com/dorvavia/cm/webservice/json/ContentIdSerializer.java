/*
 * Writes a content ID as a JSON string by wrapping it in a StdContentId and emitting the
 * getContentIdString result, which ContentIdDeserializer parses back.
 */
package com.dorvavia.cm.webservice.json;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ContentIdSerializer extends JsonSerializer<ContentId> {
    @Override
    public void serialize(ContentId value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeString(new StdContentId(value).getContentIdString());
    }
}
