/*
 * Builds Solr input documents for policies. createDocument asks the index definition whether the
 * policy is indexed, fills metadata fields (plus internal metadata when the core suffix is
 * "internal"), drops the document if a required field is missing, and then lets the definition's
 * mapper add fields from the policy model. createNeedsIndexingDocument instead builds a
 * placeholder document flagged as needing indexing, filled with fixed default values, for a
 * content id.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.config.IndexDefinition;
import com.dorvavia.indexer.config.Mapper;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.search.solr.schema.InternalIndexFields;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

/**
 * This class builds a SolrDocument from a policy.
 *
 */
public class SolrDocumentBuilder {

    private static final Logger LOG = LogUtil.getLog();
    
    private final DocumentBuilderMetaData documentBuilderMetaData;

    private final DocumentBuilderInternalMetaData documentBuilderInternalMetaData;
    private final PolicyModelDomain modelDomain;

    private final IdFactory idFactory;

    public SolrDocumentBuilder(DocumentBuilderMetaData documentBuilderMetaData,
                               DocumentBuilderInternalMetaData documentBuilderInternalMetaData,
                               PolicyModelDomain policyModelDomain,
                               IdFactory idFactory) {

        this.documentBuilderMetaData         = documentBuilderMetaData;
        this.documentBuilderInternalMetaData = documentBuilderInternalMetaData;
        this.modelDomain                     = policyModelDomain;
        this.idFactory = idFactory;
    }

    /**
     * Creates a SolrDocument object that is ready to be pushed to Solr.
     * 
     * If the input object shouldn't be indexed as-is, null is returned.
     * 
     * @param indexDefinition The index definition to build according to.
     * @param policy The policy to build a document from.
     * 
     * @return The built SolrDocument or null if the policy shouldn't be indexed as defined by the index defintion.
     * 
     * @throws CMException 
     */
    public SolrInputDocument createDocument(IndexDefinition indexDefinition, Policy policy) throws CMException {
        SolrInputDocument solrDoc      = null;
        InputTemplate inputTemplate = null;

        String solrCoreSuffix = indexDefinition.getSolrCoreSuffix();

        inputTemplate = policy.getInputTemplate();
        // Null is returned in two cases: the definition excludes this policy, or a required
        // metadata field is missing below.
        if (indexDefinition.shouldIndex(policy, inputTemplate)) {
            solrDoc = new SolrInputDocument();

            boolean hasRequiredFieldSet = true;

            // The suffix is trimmed before comparing, so " internal " also matches; a null suffix
            // skips internal metadata.
            if (solrCoreSuffix != null && "internal".equals(solrCoreSuffix.trim())) {
                hasRequiredFieldSet = documentBuilderInternalMetaData.build(solrDoc, policy);
            }
            
            // The non-short-circuit &= runs the metadata build even after the internal build
            // failed. Example: internal returns false, metadata returns true, the result is false
            // and null is returned.
            hasRequiredFieldSet &= documentBuilderMetaData.build(solrDoc, policy);

            if (!hasRequiredFieldSet) {
                return null;
            }
            
            // The mapper is chosen per input template; a null or empty mapper leaves only the
            // metadata fields in the document.
            Mapper mapper = indexDefinition.getMapper(inputTemplate);
            
            if (mapper != null && !mapper.isEmpty()) {
                mapper.map(modelDomain.getModel(policy), solrDoc);
            }
            
            // Checking the level first avoids building the document's string form when FINER
            // logging is off.
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Indexing: <" + solrDoc + ">");
            }
        }
        
        return solrDoc;
    }

    public SolrInputDocument createNeedsIndexingDocument(String solrCoreSuffix, RealContentId rcid) {
        SolrInputDocument doc = new SolrInputDocument();

        doc.addField(IndexFields.NEEDS_INDEXING.fieldName(), true);
        // ".DELETED" is appended to the content id's string form, so this field does not hold the
        // plain id.
        doc.addField(IndexFields.CONTENT_ID.fieldName(), idFactory.createStringRepresentation(rcid.getContentId()) + ".DELETED");
        doc.addField(IndexFields.INPUT_TEMPLATE.fieldName(), "unknown");
        // The dates are set to epoch zero and the flags below to false, giving fixed values for
        // the placeholder.
        doc.addField(IndexFields.MODIFIED_DATE.fieldName(), new Date(0l));
        doc.addField(IndexFields.PUBLISHING_DATE.fieldName(), new Date(0l));
        doc.addField(IndexFields.ON_TIME_DEFINED.fieldName(), false);
        doc.addField(IndexFields.OFF_TIME_DEFINED.fieldName(), false);
        doc.addField(IndexFields.VISIBLE_ONLINE.fieldName(), false);

        // Same trimmed "internal" check as in createDocument, so internal cores also get their
        // extra fields.
        if (solrCoreSuffix != null && "internal".equals(solrCoreSuffix.trim())) {
            doc.addField(InternalIndexFields.SHOW_IN_INBOX.fieldName(), 0);
            doc.addField(InternalIndexFields.HAS_DEFAULT_STAGE_VERSION.fieldName(), 0);
        }

        return doc;
    }
}
