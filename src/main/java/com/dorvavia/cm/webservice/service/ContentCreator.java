package com.dorvavia.cm.webservice.service;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * API to create policies in a delegated way. Use it to safely
 * post policies built over other apis like the UnifiedApi.
 */
@PublicApi
public interface ContentCreator {

    /**
     * Creates new content of the given major version under the parent, using the input template.
     */
    public void create(int majorVersion, ContentId intentedParentId,
            ContentId inputTemplateId) throws CMException;

    /**
     * Creates a new version starting from the given versioned id.
     */
    public void createVersion(VersionedContentId intentedParentId,
            ContentId inputTemplateId) throws CMException;

}
