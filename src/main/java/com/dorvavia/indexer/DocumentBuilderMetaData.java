/*
 * Fills a Solr document with general metadata for one policy: input template id, online
 * visibility, publishing and modified dates, time state, associated pages and categorization. The
 * builders share one SolrIndexDocument wrapper around the given document, so each writes into the
 * same Solr document. Exceptions are logged, not thrown, and the return value says whether the
 * required part completed.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.search.index.impl.BuilderCategorizationFromPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.builder.BuilderAssociatedPages;
import com.dorvavia.indexer.builder.BuilderModifiedDate;
import com.dorvavia.indexer.builder.BuilderPublishingDate;
import com.dorvavia.indexer.builder.BuilderTimeState;
import com.dorvavia.indexer.builder.IndexDocument;
import com.dorvavia.indexer.builder.SolrIndexDocument;
import com.dorvavia.search.solr.schema.IndexFields;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

public class DocumentBuilderMetaData {

    private static Logger LOGGER = LogUtil.getLog();

    private BuilderCategorizationFromPolicy builderCategorization;

    private final BuilderAssociatedPages builderAssociatedPages;

    private final BuilderPublishingDate builderPublishingDate;

    private final BuilderModifiedDate builderModifiedDate;

    private final BuilderTimeState builderTimeState;

    public DocumentBuilderMetaData(BuilderCategorizationFromPolicy builderCategorization,
            BuilderAssociatedPages builderAssociatedPages,
            BuilderPublishingDate builderPublishingDate,
            BuilderModifiedDate builderModifiedDate,
            BuilderTimeState builderTimeState) {
        this.builderCategorization = builderCategorization;
        this.builderAssociatedPages = builderAssociatedPages;
        this.builderPublishingDate = builderPublishingDate;
        this.builderModifiedDate = builderModifiedDate;
        this.builderTimeState = builderTimeState;
    }

    /**
     * Returns true once the input template, online state and the three date and time builders have
     * run; associated pages and categorization run afterwards, and their failure leaves the result
     * true. An early failure can leave earlier fields in the document while returning false.
     */
    public boolean build(SolrInputDocument document, Policy policy) {
        boolean hasRequiredFieldsSet = false;

        try {
            InputTemplate inputTemplate = policy.getInputTemplate();

            ExternalContentId externalId = inputTemplate.getExternalId();

            // The input template's external id is preferred; without one, its content id string is
            // indexed instead.
            String contentIdStr = externalId != null ?
                externalId.getExternalId() :
                inputTemplate.getContentId().getContentId().getContentIdString();

            document.addField(IndexFields.INPUT_TEMPLATE.fieldName(), contentIdStr);

            IndexDocument documentWrapper = new SolrIndexDocument(document);

            setOnlineState(documentWrapper, policy);

            builderPublishingDate.index(documentWrapper, policy);
            builderModifiedDate.index(documentWrapper, policy);
            builderTimeState.index(documentWrapper, policy);

            hasRequiredFieldsSet = true;

            builderAssociatedPages.index(documentWrapper, policy);

            builderCategorization.index(documentWrapper, policy);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "Unable to build solr document for "
                            + policy.getContentId(), e);
        }

        return hasRequiredFieldsSet;
    }

    private void setOnlineState(IndexDocument document, Policy policy)
            throws CMException {
        // Online state is computed from the policy's content at build time.
        boolean online = new OnlineState().isOnline(policy.getContent());

        document.addField(IndexFields.VISIBLE_ONLINE.fieldName(), online);
    }
}
