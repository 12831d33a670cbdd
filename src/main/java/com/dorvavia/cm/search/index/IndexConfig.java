package com.dorvavia.cm.search.index;

import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Configuration of one named index and the strategy that fills it.
 */
@PublicApi
public interface IndexConfig
{
    public String getIndexName();
    
    /**
     * @return The class name of the index strategy class
     */
    public String getIndexStrategyClassName();
    
    public IndexStrategy getIndexStrategy();
}
