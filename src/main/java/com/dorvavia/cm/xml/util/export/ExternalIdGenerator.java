package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

/**
 * Provides the external ID to export for a content.
 * 
 */
public interface ExternalIdGenerator {

    /**
     * The signature declares no checked exception, so failures have to surface as
     * ExportFailureException.
     */
    public String generateExternalId(ContentRead content);

}
