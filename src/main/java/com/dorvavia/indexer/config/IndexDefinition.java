package com.dorvavia.indexer.config;

import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;

/**
 * An IndexDefinition represents an index, and includes the Mappers needed to
 * convert content to be stored in the index.
 */
public interface IndexDefinition {
    
    /**
     * Whether the target policy of the given input template should be indexed.
     */
    boolean shouldIndex(Policy targetPolicy, InputTemplate inputTemplate);

    /**
     * The mapper for the given input template, or null if there is none.
     */
    Mapper getMapper(InputTemplate inputTemplate);
    
    /**
     * The relater for the given input template, or null if there is none.
     */
    Relater getRelater(InputTemplate inputTemplate);

    /**
     * Name of this index definition, for user interface purposes only.
     */
    String getName();

    /**
     * Which view ID to use when mapping content for this index.
     */
    int getViewId();

    /**
     * Solr core suffix for this index. Used to connect to the correct index, if
     * there are multiple cores loaded.
     */
    String getSolrCoreSuffix();
}
