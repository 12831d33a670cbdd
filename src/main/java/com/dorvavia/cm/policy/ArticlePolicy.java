/*
 * Exposes the workflow operations of Article on a content policy by forwarding every call to the
 * unwrapped content, cast to Article.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Policy delegating the workflow methods of {@link Article} to the wrapped content.
 */
@PublicApi
public class ArticlePolicy extends ContentPolicy implements Article {
    public VersionedContentId getWorkflowId() throws CMException {
        return getContentInternal().getWorkflowId();
    }

    public WorkflowState getWorkflowState() throws CMException {
        return getContentInternal().getWorkflowState();
    }

    public WorkflowAction[] getWorkflowActions() throws CMException {
        return getContentInternal().getWorkflowActions();
    }

    /**
     * Sets the workflow id on the underlying content; a CMException from it passes through
     * unchanged.
     */
    public void setWorkflowId(VersionedContentId workflowId)
            throws CMException {
        getContentInternal().setWorkflowId(workflowId);
    }

    public void doWorkflowAction(WorkflowAction workflowAction)
            throws CMException {
        getContentInternal().doWorkflowAction(workflowAction);
    }

    /**
     * A content that does not implement Article makes each workflow method fail with a
     * ClassCastException here.
     */
    protected Article getContentInternal() {
        return (Article) getContentUnwrapped();
    }

}
