/*
 * Turns a JSON object field name back into a content ID through the StdContentId string
 * constructor, mirroring ContentIdKeySerializer.
 */
package com.dorvavia.cm.webservice.json;

import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.KeyDeserializer;

public class ContentIdKeyDeserializer extends KeyDeserializer {
    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return new StdContentId(key);
    }
}
