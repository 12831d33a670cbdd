package com.dorvavia.siteengine.layout;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

/**
 * Interface that is intended to collect all contents represented by this object.
 * 
 */
@PublicApi
public interface ContentRepresentative {

    /**
     * Returns all the content item this element represents, directly or indirectly.
     */
    Collection<ContentId> getRepresentedContent();
}
