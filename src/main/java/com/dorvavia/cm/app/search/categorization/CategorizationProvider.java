package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by a policy containing categorization external data. Approach by composition like ContentPolicy.
 * 
 * Child policies of this contains content list for internal management of
 * category dimension (used by category dimension input).
 *
 * @see ContentCategorizationPolicy
 * @see ArticleCategorizationPolicy
 */
@PublicApi
public interface CategorizationProvider
{
    /**
     * ContentCategorizationPolicy reads and writes this through its CategorizationAccessor.
     */
    public Categorization getCategorization() throws CMException;
    public void setCategorization(Categorization categorize) throws CMException; 
}
