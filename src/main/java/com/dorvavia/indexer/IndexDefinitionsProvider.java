package com.dorvavia.indexer;

import com.dorvavia.indexer.config.IndexDefinition;

import java.util.Collection;

/**
 * Interface to manage and offer {@link IndexDefinition}s.
 * 
 * Implementations must guarantee that the collection returned
 * is unmodifiable (since being handed out to many concurrent
 * threads).
 *
 */
public interface IndexDefinitionsProvider {
    
    /**
     * Returns the currently loaded and valid index definitions. The list
     * is unmodifiable and will not change over the provider's lifecycle.
     */
    Collection<IndexDefinition> getDefinitions();

}
