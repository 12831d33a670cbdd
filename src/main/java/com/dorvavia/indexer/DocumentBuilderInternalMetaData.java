/*
 * Adds internal bookkeeping fields to a Solr document for one policy: whether a default stage
 * version exists, whether the content shows in the inbox, workflow state, moderation state and
 * text, and the committer. The boolean result reports only whether the first two fields were
 * added; every exception is logged and swallowed.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.app.inbox.InboxFlags;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.moderation.ModeratablePolicy;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.search.solr.schema.InternalIndexFields;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

/**
 * Index the user object specific data that needs to be available in the index
 * such as whether it is today in the inbox etc.
 */
public class DocumentBuilderInternalMetaData {

    private static final Logger LOG = LogUtil.getLog();

    private static final InboxFlags INBOX_FLAGS = new InboxFlags();

    /**
     * Returns true once both required fields are added, even if a later step fails. If getContent
     * throws, the has-default-stage-version field is already in the document but false is
     * returned.
     */
    public boolean build(SolrInputDocument document, Policy policy) {
        boolean hasRequiredFieldsSet = false;

        try {
            boolean hasDefaultStageVersion = policy.getCMServer()
                    .contentExists(policy.getContentId().getDefaultStageVersionId());

            document.addField(InternalIndexFields.HAS_DEFAULT_STAGE_VERSION.fieldName(),
                    hasDefaultStageVersion);

            ContentRead content = policy.getCMServer().getContent(policy.getContentId());

            document.addField(InternalIndexFields.SHOW_IN_INBOX.fieldName(),
                    INBOX_FLAGS.showInInbox(content));

            hasRequiredFieldsSet = true;

            // Workflow state is added only for workflow-aware content whose state is non-null.
            if (content instanceof WorkflowAware) {
                WorkflowAware workflowAwareContent = (WorkflowAware) content;

                WorkflowState workflowState = workflowAwareContent
                        .getWorkflowState();

                if (workflowState != null) {
                    document.addField(InternalIndexFields.WORK_FLOW_STATE.fieldName(),
                            workflowState.getName());
                }
            }

            // Moderatable policies also contribute their text to the general text field.
            if (policy instanceof ModeratablePolicy) {
                ModeratablePolicy moderatable = (ModeratablePolicy) policy;

                document.addField(InternalIndexFields.MODERATION_STATE.fieldName(),
                        String.valueOf(moderatable.getModerationState()));
                document.addField(IndexFields.TEXT.fieldName(), moderatable.getText());
            }

            // The committer is stored by principal id string and omitted when null.
            UserId committedBy = content.getVersionInfo().getCommittedBy();

            if (committedBy != null) {
                document.addField(InternalIndexFields.MODIFIED_BY.fieldName(),
                        committedBy.getPrincipalIdString());
            }

        } catch (Exception e) {
            LOG.log(Level.WARNING,
                    "Error adding internal metadata for " + policy.getContentId(), e);
        }

        return hasRequiredFieldsSet;

    }

}
