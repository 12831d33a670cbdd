/*
 * Declares the read-only view of a landing page that models use: its name, sub-pages, versioned
 * id, indexing flag and ancestor ids.
 */
package com.dorvavia.siteengine.structure.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.model.ModelTypeDescription;

public interface LandingPageModelTypeDescription extends ModelTypeDescription {
    String getName();

    ContentList getSubPages();

    VersionedContentId getContentId();

    boolean getDisallowIndexing();

    ContentId[] getParentIds();
}
