package com.dorvavia.indexer.config;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.ServiceUnavailableCMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.IndexDefinitionsProvider;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An IndexDefinitionsProvider that looks for index definitions under
 * p.SolrIndexDefinitionHome in the CMS.
 * <p>
 * If a definition cannot be read it is logged as a warning, but not thrown.
 * If the home directory cannot be found, it's logged as an error.
 * <p>
 * If the CMS is unavailable (a ServiceUnavailableCMException is thrown)
 * the getDefinitions method will throw a CMSServiceUnavailableException
 * runtime exception.
 */
public class CMSIndexDefinitionsProvider implements IndexDefinitionsProvider {
    private static final Logger LOG = LogUtil.getLog();

    private static final String INDEX_DEFINITION_HOME = "p.SolrIndexDefinitionHome";
    private PolicyCMServer cmServer;

    public CMSIndexDefinitionsProvider(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    /**
     * Definitions come back in content list order. Entries that fail are left out, so the result
     * can be shorter than the list.
     */
    public Collection<IndexDefinition> getDefinitions() {
        try {
            Department indexDefinitionHome;
            // If the home is not a Department, the cast fails and the outer handler returns an
            // empty list.
            indexDefinitionHome = (Department) cmServer.getContent(new ExternalContentId(
                        INDEX_DEFINITION_HOME));
            
            ContentList definitionsList = indexDefinitionHome.getContentList();
            int size = definitionsList.size();

            List<IndexDefinition> definitions = new ArrayList<IndexDefinition>(size);
            for (int i = 0; i < size; i++) {
                // The per-entry try lets one unreadable entry, or one that is not an
                // IndexDefinition, be skipped without losing the others. It also catches an
                // unavailable CMS while reading a single entry, which is then only logged.
                try {
                    ContentReference entry = definitionsList.getEntry(i);
                    definitions.add(readDefinitionFromEntry(entry));
                } catch (Exception indexDefinitionException) {
                    LOG.log(Level.WARNING, "Failed to read index definition",
                            indexDefinitionException);
                }
            }
            return definitions;
        } catch (Exception indexHomeException) {
            // Only an unavailable CMS while reading the home or its list propagates, so callers
            // can tell it apart. Any other failure gives an empty list.
            if (indexHomeException instanceof ServiceUnavailableCMException) {
                throw new CMSServiceUnavailableException(indexHomeException);
            }
            
            LOG.log(Level.SEVERE, "Failed to read index home " + INDEX_DEFINITION_HOME,
                    indexHomeException);
            return Collections.emptyList();
        }
    }

    private IndexDefinition readDefinitionFromEntry(ContentReference contentReference)
            throws CMException {
        return (IndexDefinition) cmServer.getPolicy(contentReference.getReferredContentId());
    }
}
