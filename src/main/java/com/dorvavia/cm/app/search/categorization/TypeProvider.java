package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;

/**
 * Provides a set of categorization types, identified by external content ids.
 */
@PublicApi
public interface TypeProvider {

    /**
     * Each type is an external content id. The set holds no duplicates.
     */
    public Set<ExternalContentId> getTypes() throws CMException;

}
