package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by classes able to transform categorization objects.
 *
 * @see Categorization
 */
@PublicApi
public interface CategorizationTransformer
{
    /**
     * Transform a categorization.
     *
     * @param categorization Categorization to transform.
     *
     * @return Transformed categorization.
     */
    public Categorization transform(Categorization categorization) throws CMException;
}
