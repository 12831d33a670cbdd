/*
 * Declares the workflow operations on content: describing a workflow stored as content, reading
 * the workflow info of a content or of one version, assigning a workflow to a content, and
 * performing a workflow action on it. Each call names its caller with a CMSubject. The two reads
 * can fail only with server or security errors, while the two writes also declare conflict and
 * not-found failures.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * Workflows of content versions: the workflow a version follows, its state and the actions on it.
 */
public interface WorkflowService
{
    /**
     * Describes the workflow (its states and actions) stored in the content workflowId.
     */
    public WorkflowInfo getWorkflowInfo(RealContentId workflowId, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    /**
     * Takes a ContentId, whereas the version form below and the two writes take a RealContentId.
     */
    public ContentWorkflowInfo getContentWorkflowInfo(ContentId contentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId contentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    public void setContentWorkflowId(RealContentId contentId, RealContentId workflowId, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException;

    /**
     * The action is a WorkflowAction, the same type that WorkflowInfo.getActions lists for a
     * workflow.
     */
    public void doContentWorkflowAction(RealContentId contentId, WorkflowAction action, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException;
}
