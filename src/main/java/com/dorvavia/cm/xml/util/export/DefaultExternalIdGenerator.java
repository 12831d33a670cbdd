/*
 * Supplies the external id to write for a content. It prefers the content's own external id string
 * and otherwise falls back to the content id's string form, so a value is returned even for
 * content with no external id.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Logger;

/**
 * Generates the external ID to use for content when there is none, by simply
 * exporting the content ID itself.
 * 
 */
public class DefaultExternalIdGenerator implements ExternalIdGenerator {

    @SuppressWarnings("unused")
    final protected static String CLASS = DefaultExternalIdGenerator.class
            .getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    public String generateExternalId(ContentRead content) {
        try {
            // The fallback is computed first and overwritten only when a real external id string
            // exists.
            String externalId = new ContentId(content.getContentId())
                    .getContentIdString();
            ExternalContentId eId = content.getExternalId();
            // Both the ExternalContentId object and its string are checked. An external id object
            // holding a null string still yields the content id string.
            if (eId != null) {
                if (eId.getExternalId() != null)
                    externalId = eId.getExternalId();
            }
            return externalId;
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't generate external ID", e);
        }
    }
}
