/*
 * Returns the external id already stored on a content and never generates one. Content without an
 * external id makes export fail with an ExportFailureException. A CMException while reading the id
 * is wrapped the same way.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

/**
 * Simply takes the external ID already assigned to the content.
 * 
 */
public class ExistingExternalIdGenerator implements ExternalIdGenerator {

    protected static Logger LOG = LogUtil.getLog();

    @Override
    public String generateExternalId(ContentRead content) {
        try {
            ExternalContentId eid = content.getExternalId();
            // A missing ExternalContentId stops the export instead of falling back the way
            // DefaultExternalIdGenerator does.
            if (eid == null) {
                throw new ExportFailureException("Content "
                    + content.getContentId()
                    + " has no external ID, "
                    + "and no external ID prefix was set so one can't be generated for it");
            }
    
            // Returned as stored. If the ExternalContentId holds no string, the caller receives
            // null.
            String externalId = eid.getExternalId();
            return externalId;
        } catch (CMException e) {
            throw new ExportFailureException("Can't get external ID for " + content.getContentId()
                    + ": " + e.getMessage(),
               e);
        }
    }
}
