/*
 * Gives new content a workflow copied from a parent when it has none. At pre-commit it reads the
 * workflow id from the unwrapped content. If there is none, it resolves the parent chosen by the
 * inherited currentParent setting, loads that parent's policy and copies the workflow id from its
 * named WorkflowSelectPolicy child. Workflow ids are read and written only when the unwrapped
 * content is WorkflowAwareContent; other content is left untouched.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.WorkflowAwareContent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class InheritWorkflowPolicy extends ParentSelectPolicy implements
        SystemPolicy {

    private static String CLASS = InheritWorkflowPolicy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public void initSelf() {
        super.initSelf();
    }

    @Override
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(
                this));

        return prepareResult;
    }

    /**
     * Returns null both when no workflow is set and when the content does not support workflows.
     */
    public VersionedContentId getWorkflowId() throws CMException {
        Content unwrappedContent = getContentUnwrapped();

        if (unwrappedContent instanceof WorkflowAwareContent) {
            return ((WorkflowAwareContent) unwrappedContent).getWorkflowId();

        }

        return null;
    }

    protected void setWorkflowId(VersionedContentId workflowId)
            throws CMException {
        Content unwrappedContent = getContentUnwrapped();

        // Content that does not support workflows ignores the assignment without error.
        if (unwrappedContent instanceof WorkflowAwareContent) {
            ((WorkflowAwareContent) unwrappedContent).setWorkflowId(workflowId);
        }
    }

    @Override
    public void preCommitSelf() throws CMException {
        // Any failure, including a parent child that is not a WorkflowSelectPolicy, is logged as a
        // warning and preCommitSelf returns normally without a workflow.
        try {
            VersionedContentId workflowId = getWorkflowId();

            if (workflowId == null) {
                setInitialWorkflow();
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "preCommitSelf",
                    "Problem when assigning workflow", e);
        }
    }

    public void setInitialWorkflow()
            throws CMException {

        ContentId parentId = null;
        // "securityParent" selects the content's security parent; any other value uses the parent
        // from the inherited selection.
        if ("securityParent".equals(currentParent)) {
            parentId = getContent().getSecurityParentId();
        } else {
            parentId = getParentId();
        }
        // Nothing is inherited when there is no parent or when it does not exist on the server.
        if (parentId != null && PolicyCMServerVersionUtil.contentExists(getCMServer(), parentId)) {
            Policy workflowParentPolicy = null;
            // Two versioned ids of the parent are built with fixed version numbers. If the first
            // exists, the parent policy is loaded by its plain id, otherwise by the second.
            VersionedContentId latestCommittedVersion = new VersionedContentId(
                    parentId.getMajor(), parentId.getMinor(),
                    -8);
            VersionedContentId latestVersion = new VersionedContentId(parentId
                    .getMajor(), parentId.getMinor(),
                    -7);
            if (getCMServer().contentExists(latestCommittedVersion)) {
                workflowParentPolicy = getCMServer().getPolicy(parentId);
            } else {
                workflowParentPolicy = getCMServer().getPolicy(latestVersion);
            }
            // The child to read from is named by the "inheritFromPolicyName" parameter, with
            // "workflowtoinherit" as the default.
            String inheritPolicyName = PolicyUtil.getParameter(
                    "inheritFromPolicyName", "workflowtoinherit", this);

            WorkflowSelectPolicy inheritPolicy = ((WorkflowSelectPolicy) workflowParentPolicy
                    .getChildPolicy(inheritPolicyName));

            if (inheritPolicy != null) {
                VersionedContentId workflowIdToInherit = inheritPolicy
                        .getWorkflowId();
                // A parent without a workflow leaves this content's workflow unset.
                if (workflowIdToInherit != null) {
                    setWorkflowId(workflowIdToInherit);
                }
            } else {
                logger
                        .fine("Policy to inherit workflow from, '"
                                + inheritPolicyName
                                + "' was not found, can not inherit workflow for content "
                                + getContentId());
            }
        }
    }
}
