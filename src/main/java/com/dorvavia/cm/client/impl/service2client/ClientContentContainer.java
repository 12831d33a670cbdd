/*
 * Gives a content object its route to the server side. It exposes the services and cache control,
 * loads content info and transfers, saves and flushes content, and marks content clean or dirty.
 * It also handles versions, locks, permissions, tags and workflow. Methods mix two id families, so
 * callers must convert between them: the service-layer ContentId and RealContentId, and the
 * client-side VersionedContentId and com.dorvavia.cm.ContentId. Depending on the method, failure
 * is signalled by service-layer CMS exceptions or by CMException. Most operations take the acting
 * CMSubject explicitly.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

/**
 * This object is used to share ContentImpl and CMServerImpl, 
 * it contains commands that a ContentImpl can send to the CMServerImpl
 */
public interface ClientContentContainer
{
    /**
     * These accessors hand out the server, cache control, user server and service-layer services
     * that a content object otherwise has no way to reach.
     */
    public CMServer getCMServer();

    public abstract CacheControl getCacheControl();

    public abstract UserServer getUserServer();

    public abstract ContentRepository getContentRepository();
    
    public abstract IdFactory getIdFactory();

    public abstract ContentService getContentService();

    public abstract FileService getFileService();
    
    public abstract LockService getLockService();
    
    public abstract LegacyService getLegacyService();
    
    /**
     * Returns the service-layer ContentId. lock, getRootDepartmentId and CacheControl use
     * com.dorvavia.cm.ContentId, so ids passed between them must be converted.
     */
    public abstract ContentId getMajorConfigContentReference(int major,
            String referencesGroup, String referencesPntr)
        throws CMSNotFoundException;

    /**
     * Like the config-reference lookup, this returns a service-layer id and reports failure with
     * CMSNotFoundException rather than CMException.
     */
    public abstract ContentId getMajorDefaultInputTemplate(int major)
        throws CMSNotFoundException;

    /**
     * Takes a plain service-layer ContentId, whereas getContentTransfer requires a RealContentId.
     */
    public abstract ContentInfo loadContentInfo(ContentId cid, CMSubject cmSubject)
        throws CMSSecurityException, CMSNotFoundException;

    public abstract ContentTransfer getContentTransfer(
            RealContentId rcid, CMSubject cmSubject)
        throws CMSSecurityException, CMSNotFoundException;

    /**
     * Takes the same ContentTransferCommand type that ContentBase exposes through
     * getContentTransferCommand, and can fail on security, absence or conflict.
     */
    public abstract void legacySave(ContentTransferCommand command,
            CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException,
        CMSConflictException;

    /**
     * These three take the ContentImpl object itself rather than an id, so the container works on
     * the client's own instance.
     */
    public abstract void flushCachedContent(ContentImpl contentImpl,
            CMSubject cmSubject)
        throws CMSConflictException,
        CMSNotFoundException, CMSSecurityException;

    public abstract void markAsClean(ContentImpl contentImpl, CMSubject cmSubject);

    public abstract void markAsDirty(ContentImpl contentImpl, CMSubject cmSubject);

    public abstract void syncCache(RealContentId rcid, CMSubject cmSubject)
        throws CMSSecurityException;

    /**
     * Returns the client-side ContentImpl, the type that commitContents accepts back in an array.
     */
    public abstract ContentImpl getContent(
            VersionedContentId contentId, CMSubject caller)
        throws CMException;

    public abstract void commitContents(ContentImpl[] entities, CMSubject caller)
        throws CMException;

    /**
     * Returns an array of versioned ids rather than a single id.
     */
    public abstract VersionedContentId[] removeContentVersion(
            VersionedContentId contentId, CMSubject caller)
        throws CMException;

    /**
     * Locks by an unversioned com.dorvavia.cm.ContentId, while unlock, forceUnlock and
     * assertLocked take a VersionedContentId.
     */
    public abstract void lock(com.dorvavia.cm.ContentId contentId, int lockType,
            long timeout, CMSubject caller)
        throws CMException;
    
    public abstract void unlock(VersionedContentId contentId, CMSubject caller)
        throws CMException;
    
    public abstract void forceUnlock(VersionedContentId contentId, CMSubject caller)
        throws CMException;

    public abstract void assertLocked(VersionedContentId contentId, CMSubject caller)
        throws CMException;

    /**
     * The only operation here that takes a Caller instead of a CMSubject; refreshACL is passed
     * along with the check.
     */
    public abstract boolean checkPermission(VersionedContentId contentId,
            String action, boolean refreshACL, Caller caller)
        throws CMException;

    public abstract Acl createNewAcl(int aclType, UserId userId)
        throws CMException;

    public abstract VersionInfo getVersionInfo(RealContentId vid,
        CMSubject caller) throws CMException;

    /**
     * Converts a service-layer VersionInfo into the com.dorvavia.cm form and declares no checked
     * exception.
     */
    public abstract VersionInfo createVersionInfo(
            com.dorvavia.service.cm.api.content.VersionInfo versionInfo,
            CMSubject caller);

    /**
     * Returns the com.dorvavia.cm ContentInfo, while loadContentInfo returns the service-layer
     * ContentInfo.
     */
    public abstract com.dorvavia.cm.ContentInfo getContentInfo(VersionedContentId contentId,
            CMSubject caller)
        throws CMException;

    public abstract WorkflowInfo getContentWorkflowInfo(
            VersionedContentId contentId, CMSubject caller)
        throws CMException;

    /**
     * Keyed by a service-layer ContentId, and it throws service-layer exceptions rather than
     * CMException.
     */
    public abstract TagInfo[] getAllTagInfos(ContentId cid,
        CMSubject caller) throws CMSNotFoundException, CMSSecurityException;

    /**
     * Declares both CMException and CMSSecurityException.
     */
    public abstract VersionWorkflowInfo getVersionWorkflowInfo(RealContentId cid,
            CMSubject caller)
        throws CMException, CMSSecurityException;

    /**
     * Supplies the subject that methods taking a CMSubject parameter can be given.
     */
    public abstract CMSubject getCMSubject();

    public abstract com.dorvavia.cm.ContentId getRootDepartmentId();

    public abstract VersionedContentId findContentIdByExternalId(
            ExternalContentId extcid, CMSubject caller)
        throws CMException;

    /**
     * The workflow methods below take a workflowId, which is the kind of id that getWorkflowId
     * returns and setWorkflowId stores against a content.
     */
    public abstract VersionedContentId getWorkflowId(VersionedContentId cid, CMSubject caller)
        throws CMException;

    public abstract void setWorkflowId(VersionedContentId contentId,
            VersionedContentId workflowId, CMSubject caller)
        throws CMException;

    public abstract WorkflowState getWorkflowState(VersionedContentId workflowId,
            CMSubject caller)
        throws CMException;

    /**
     * Returns WorkflowAction values, the type that doWorkflowAction accepts.
     */
    public abstract WorkflowAction[] getWorkflowActions(
            VersionedContentId workflowId, CMSubject caller)
        throws CMException;

    public abstract void doWorkflowAction(VersionedContentId workflowId,
            WorkflowAction action, CMSubject caller)
        throws CMException;
}
