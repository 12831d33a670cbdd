/*
 * Writes a lock-service ConflictException as a JSON object holding its message. When the
 * exception's cause reports status code 40902, it also writes a conflictinglocks object. That
 * object maps each conflicting content ID, written as its ID string, to its serialized
 * WebServiceLockInfo.
 */
package com.dorvavia.cm.webservice.json;

import com.dorvavia.cm.webservice.lock.WebServiceLockInfo;
import com.dorvavia.cm.webservice.lock.exception.ConflictException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ConflictExceptionSerializer extends JsonSerializer<ConflictException> {
    @Override
    public void serialize(ConflictException value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        jgen.writeStringField("message", value.getMessage());

        if (isLockConflict(value)) {
            jgen.writeObjectFieldStart("conflictinglocks");
            // Keys are iterated and each is looked up again in getLocks(), and the field name is
            // the StdContentId string form of the key.
            for (ContentId contentId : value.getLocks().keySet()) {
                WebServiceLockInfo webServiceLockInfo = value.getLocks().get(contentId);
                jgen.writeObjectField(new StdContentId(contentId).getContentIdString(), webServiceLockInfo);
            }
            jgen.writeEndObject();
        }

        jgen.writeEndObject();
    }

    private boolean isLockConflict(ConflictException value) {
        return getStatusCode(value) == 40902;
    }

    private int getStatusCode(ConflictException value) {
        // Serializing requires the cause to be a CMSConflictException; any other cause ends in
        // ClassCastException, and a null cause in NullPointerException.
        CMSConflictException cause = (CMSConflictException) value.getCause();
        return cause.getStatusCode();
    }
}
