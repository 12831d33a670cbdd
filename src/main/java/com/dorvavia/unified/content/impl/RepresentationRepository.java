package com.dorvavia.unified.content.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.UnifiedContent;

/**
 * Looks up a content item by id and returns it filled into a bean of the requested specification.
 */
public interface RepresentationRepository {

    /**
     * Method for extracting representation of a content item.
     * 
     * @param <T> specification type
     * @throws RepresentationApplicationFailedException
     */
    public abstract <T extends UnifiedContent> T getRepresentation(Class<T> specification,
            ContentId contentid) throws RepresentationApplicationFailedException;

}
