package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A policy holding exactly one content reference, read and written as a ContentId.
 */
@PublicApi
public interface SingleReference extends ModelTypeDescription {
    /**
     * Set the content reference
     * @param contentId
     * @throws CMException
     */
    public void setReference(ContentId contentId) throws CMException; 
    
    /**
     * Get the content reference
     * @return The referred content id
     * @throws CMException
     */
    public ContentId getReference() throws CMException;
}
