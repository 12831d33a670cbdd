package com.dorvavia.content.integration;

import com.dorvavia.unified.content.UnifiedContent;

/**
 * Should be implemented by classes that will create new instances of content
 * objects.
 */
public interface StandardObjectFactory {
    
    /**
     * Each call is expected to return a new instance, as StandardArticleObjectFactory does.
     */
    UnifiedContent createStandardObject();

}
