/*
 * Hooks that take over creation of new content and of new versions, each given the representation,
 * the unified config and a ContentCreator to act through; both may throw CMException.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.webservice.service.ContentCreator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface UnifiedContentFactory {

    /**
     * Creates new content for a representation; DefaultContentFactory resolves major, security
     * parent and template from the config at this point.
     */
    void delegateCreation(Object representation, UnifiedContentConfig config,
            ContentCreator controller) 
        throws CMException;

    /**
     * Delegates content version creation to factory
     * @param contentToUpdate
     * @param currentInputTemplateId
     * @param representation
     * @param unifiedConfig
     * @param contentController
     * @throws CMException
     */
    void delegateVersionCreation(VersionedContentId contentToUpdate, ContentId currentInputTemplateId,
                                 Object representation, UnifiedContentConfig unifiedConfig, ContentCreator contentController)
                                 throws CMException;
}
