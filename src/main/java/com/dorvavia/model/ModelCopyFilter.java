package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelCopyFilter specifies if a value should be copied or not
 * between two ModelWrite implementations. ModelCopyFilter should 
 * bypass copying of target node if source has not changed or 
 * if target should be untouched for other reasons.
 */
@PublicApi
public interface ModelCopyFilter
{
    /**
     * Returning false leaves the target value untouched. Any exception thrown stops
     * ModelCopyUtil.copy and propagates to its caller.
     */
    public boolean applyCopy (Object sourceValue,
                              Object targetValue)
        throws Exception;
}
