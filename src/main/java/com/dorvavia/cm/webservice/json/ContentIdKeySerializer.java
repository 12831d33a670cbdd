/*
 * Writes a content ID as a JSON field name using the StdContentId string form, so maps keyed by
 * ContentId serialize as JSON objects keyed by ID strings.
 */
package com.dorvavia.cm.webservice.json;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ContentIdKeySerializer extends JsonSerializer<ContentId> {
    @Override
    public void serialize(ContentId value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeFieldName(new StdContentId(value).getContentIdString());
    }
}
