/*
 * Reads a ContentId from a JSON string value by handing the token's text to the StdContentId
 * string constructor, the counterpart of ContentIdSerializer.
 */
package com.dorvavia.cm.webservice.json;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ContentIdDeserializer extends JsonDeserializer<ContentId> {
    @Override
    public ContentId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return new StdContentId(jp.getText());
    }
}
