/*
 * Gives an index definition from CMS content. Mapper, relater and indexing decisions all resolve
 * an IndexMappingPolicy through a "mappers" map read in initSelf, keyed by input template external
 * id or name. The external id is tried first, then the name. Checked CMException from content
 * access is rethrown as CMRuntimeException so the interface methods stay unchecked. getViewId
 * turns the "symbolicVersion" component into a view id through a static lookup table. The mappers
 * field is set only in initSelf, so the lookup methods depend on it having run.
 */
package com.dorvavia.indexer.config;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ReadOnlyContentIdMap;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.index.annotation.Index;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of IndexDefinition backed by content.
 * <p>
 * Looks up the index mapping to use for a certain input template
 * in the "mappers" map of the content.
 */
public class IndexDefinitionPolicy extends ContentPolicy implements
        IndexDefinition {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Shared by all instances and filled once in the static block; keys are upper case because
     * getViewId upper-cases its input before lookup.
     */
    private static Map<String, Integer> symbolicVersionMappings = new HashMap<String, Integer>(
            2);

    private static final String DEFAULT_SYMBOLIC_VERSION = "DEFAULT_STAGE";

    static {
        symbolicVersionMappings.put("DEFAULT_STAGE", 1);
        symbolicVersionMappings.put("LATEST_COMMITTED", 0);
    }

    /**
     * Mapper overrides, mapping input template external ID or name to mapping
     * content ID.
     */
    private Map<String, ContentId> mappers;

    @Override
    protected void initSelf() {
        try {
            // Reads the "mappers" map from the underlying content.
            mappers = new ReadOnlyContentIdMap(getContentUnwrapped(), "mappers");
        } catch (CMException e) {
            LOG.log(Level.SEVERE, "Unable to look up mappers on "
                    + getContentId().getContentIdString(), e);
            // An empty map makes every later lookup find nothing, so templates get no mapper or
            // relater instead of failing.
            mappers = Collections.emptyMap();
        }
    }

    private IndexMappingPolicy getIndexMapping(InputTemplate inputTemplate)
            throws CMException {
        
        IndexMappingPolicy mappingOverride = null;

        // With no template there is no mapping, so shouldIndex then depends only on the legacy
        // annotation.
        if (inputTemplate == null) {
            return null;
        }

        // An external id match wins; the template name is tried only when the external id is
        // absent or unmapped.
        ContentId contentId = lookupOnExtId(inputTemplate);
        if (contentId == null) {
            contentId = mappers.get(inputTemplate.getName());
        }

        if (contentId != null) {
            Policy policy = getCMServer().getPolicy(contentId);
            
            // A referenced policy of another type is logged and treated as no mapping, so callers
            // get null.
            if (policy instanceof IndexMappingPolicy) {
                mappingOverride = (IndexMappingPolicy) policy;    
            } else {
                LOG.warning(String.format(
                        "Mapping policy for %s is %s was not an IndexMappingPolicy, was %s",
                        inputTemplate.getExternalId(), getContentId()
                                .getContentIdString(), policy.getClass()
                                .getName()));
            }
        } else {
            LOG.fine("No mapper for " + inputTemplate.getExternalId() + " in "
                    + getContentId().getContentIdString());
        }

        return mappingOverride;
    }

    private ContentId lookupOnExtId(InputTemplate inputTemplate)
            throws CMException {
        // Templates without an external id skip straight to the name lookup.
        if (inputTemplate.getExternalId() != null) {
            return mappers.get(inputTemplate.getExternalId().getExternalId());
        } else {
            return null;
        }
    }

    private Map<String, String> getMapping(InputTemplate inputTemplate)
            throws CMException {
        IndexMappingPolicy indexMapping = getIndexMapping(inputTemplate);

        if (indexMapping != null) {
            return indexMapping.getMapping();
        } else {
            return null;
        }
    }

    public Relater getRelater(InputTemplate inputTemplate) {
        try {
            IndexMappingPolicy indexMapping = getIndexMapping(inputTemplate);

            if (indexMapping == null) {
                return null;
            } else {
                // May still be null when the mapping names no relater or its class could not be
                // created.
                return indexMapping.getRelater();
            }
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public Mapper getMapper(InputTemplate inputTemplate) {
        try {
            Map<String, String> mapping = getMapping(inputTemplate);

            if (mapping == null) {
                return null;
            } else {
                // A new ModelPathMapper is built on each call; its constructor throws
                // IllegalArgumentException for an empty path or field name in the mapping.
                return new ModelPathMapper(mapping);
            }
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public boolean shouldIndex(Policy targetPolicy, InputTemplate inputTemplate) {
        try {
            IndexMappingPolicy indexMapping = getIndexMapping(inputTemplate);
            
            // Content whose policy class carries the Index annotation is indexed even without a
            // mapping entry.
            boolean isIndexedWithLegacyAnnotation =
                targetPolicy.getClass().isAnnotationPresent(Index.class);
                
            // Either source suffices: for example, no mapping but an annotated class still gives
            // true.
            boolean shouldIndex =
                indexMapping != null || isIndexedWithLegacyAnnotation;
            
            String contentIdString =
                targetPolicy.getContent().getContentId().getContentIdString();           
                
            if (indexMapping != null) {
                ExternalContentId externalId =
                    indexMapping.getContent().getExternalId();
                
                // The log shows the mapping's external id when there is one, otherwise its content
                // id string.
                String mappingId =
                    externalId != null ? externalId.getExternalId() : 
                        indexMapping.getContentId().getContentIdString();
                
                LOG.log(Level.FINER, String.format("Using index mapping %s for " +
                        "content %s", mappingId, contentIdString));
            } else if (isIndexedWithLegacyAnnotation) {
                LOG.log(Level.FINER, String.format("Using legacy annotation " +
                        "to index content %s", contentIdString));
            }
            
            return shouldIndex;
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    /**
     * Null from the component means no core suffix is configured.
     */
    public String getSolrCoreSuffix() {
        try {
            // can return null
            return getComponent("solrCoreSuffix");
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public int getViewId() {
        String symbolicVersion;
        try {
            // cannot return null
            symbolicVersion = getComponentNotNull("symbolicVersion",
                    DEFAULT_SYMBOLIC_VERSION);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        // Upper-casing lets "latest_committed" match the LATEST_COMMITTED key and yield 0.
        Integer viewType = symbolicVersionMappings
                .get(symbolicVersion.toUpperCase());

        // An unknown symbolic version throws instead of falling back to the default.
        if (viewType == null) {
            throw new CMRuntimeException("Invalid symbolic version in "
                    + getContentId().getContentIdString() + ": "
                    + symbolicVersion);
        }

        return viewType;
    }

    public String getName() {
        try {
            // Wraps the checked exception from the content name lookup.
            return super.getName();
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Can throw CMRuntimeException, since getName does.
        return String.format("<Index definition for '%s'>", getName());
    }

}
