package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A TriggerFactoryStrategy is used to define extra triggers that is needed in
 * some cases and not supported by default. The triggers are useal for lowlevel
 * control of the IndexFilter.
 * 
 * TriggerFactoryStrategy is checked often and the implementation should be
 * fast. Typically this function checks the time or fetches a value from the
 * index meta data in the search index.
 * 
 * The trigger is an Object and the implementation may return any object that is
 * supported by the IndexFilter.
 */
@PublicApi
public interface TriggerFactoryStrategy {
    /**
     * Return an additional trigger, or null if no trigger.
     */
    public Object getAdditionalTriggers(IndexContext indexContext);
}
