package com.dorvavia.cm.workflow;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.Creator;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Performs a content operation on a new locked version based on the latest
 * committed version of a content, preserving its workflow state.
 * 
 * If the new version is workflow aware and has the metadata component 
 * dorvavia.WorkflowChgVer/0, that component is set to the version number of
 * the new version given to the contentOperation method.
 * 
 * The operation fails with an exception if the content has no latest committed
 * version, or, if requested, if the latest committed version is not the default stage.
 * 
 * This can be used to wrap 
 * operations that will add new stages to an object after the first initial version
 * has been created, e.g.:
 * addComponent(), setContentName(), linkComponents(), setRendererForAllLanguages()
 */

@PublicApi
public abstract class WorkflowStatePreservingContentOperation {
    
    private final ContentId _contentId;
    private final CMServer _cmServer;

    public WorkflowStatePreservingContentOperation(ContentId contentId, CMServer cmServer) {
        // Only the id from getContentId() is kept; both symbolic version ids used by execute() are
        // derived from it.
        _contentId = contentId.getContentId();
        _cmServer = cmServer;
    }

    protected abstract void contentOperation(Content content) throws Exception;

    /**
     * If this returns true, the content operation will fail with a
     * LatestCommittedIsNotDefaultStageException if the latest committed
     * is NOT the default stage.
     */
    protected boolean failIfLatestCommittedIsNotDefaultStage() {
        // Override to return true to require that the latest committed version is the default
        // stage.
        return false;
    }
    
    /**
     * Order matters: the default stage is resolved first, then the latest committed version, then
     * a locked version is created from the latest committed one, updated, passed to
     * contentOperation and committed.
     */
    public void execute() throws NoLatestCommittedVersionException, LatestCommittedIsNotDefaultStageException, Exception {
        VersionedContentId defaultStageVersion;
        
        /* 
         * Try to get the default stage.
         */
        try {
            VersionedContentId defaultStageVersionId = _contentId.getDefaultStageVersionId();
            
            defaultStageVersion =  _cmServer.translateSymbolicContentId(defaultStageVersionId);
            
            // A translated version of -99 is handled the same as a failed translation: no default
            // stage.
            if (defaultStageVersion.getVersion() == -99) {
                defaultStageVersion = null;
            }
        } catch (ContentOperationFailedException e) {
            // A failed lookup is not fatal here; it only affects the default-stage comparison
            // below.
            defaultStageVersion = null;
        }

        VersionedContentId latestCommittedVersion;
        VersionedContentId symbolicLatestCommittedVersion = _contentId.getLatestCommittedVersionId();

        /* 
         * Try to get the latest committed. If none, fail.
         * If latest isn't default stage, fail only if the flag is set.
         */
        try {
            latestCommittedVersion = _cmServer.translateSymbolicContentId(symbolicLatestCommittedVersion);
            
            // Same rule as for the default stage: -99 or a failed translation means no latest
            // committed version.
            if (latestCommittedVersion.getVersion() == -99) {
                latestCommittedVersion = null;
            }            
        } catch (ContentOperationFailedException e) {
            latestCommittedVersion = null;
        }
                
        // A missing latest committed version always fails. A latest committed version that differs
        // from the default stage fails only when failIfLatestCommittedIsNotDefaultStage() returns
        // true.
        if (latestCommittedVersion == null) {
            /*
             * If this happens the _contentId does not have a committed version.
             */
            throw new NoLatestCommittedVersionException();
        } else if (! latestCommittedVersion.equals(defaultStageVersion) && failIfLatestCommittedIsNotDefaultStage()) {
            throw new LatestCommittedIsNotDefaultStageException();
        }
        
        // Lock a new version based on the latest committed version.
        Content content = Creator.createLockedContentVersion(_cmServer, 
                symbolicLatestCommittedVersion);
        
        // Any exception from the metadata update, contentOperation or commit leaves content
        // non-null, so the finally block aborts the locked version and the exception still
        // propagates.
        try {
            // Update the workflow changed version component, if present,
            // with the version number of the new version.
            String branch = String.valueOf(0);
            
            // The component on branch "0" is only overwritten when it already exists; it is never
            // created here.
            if (content instanceof WorkflowAware && 
                    content.getMetaDataComponent("dorvavia.WorkflowChgVer", branch) != null) {
                // The value is the version number of the newly locked version, not of the latest
                // committed version it was based on.
                String version = String.valueOf(content.getContentId().getVersion());
                
                content.setMetaDataComponent("dorvavia.WorkflowChgVer", branch, version);
            }
            
            contentOperation(content);
            
            content.commit();
            
            // Clearing the reference after a successful commit marks success, so the finally block
            // does not abort a committed version.
            content = null;
        } finally {
            if (content != null) {
                VersionedContentId[] ids = {content.getContentId()};
                
                _cmServer.abortContents(ids, true);
            }
        }
    }
    
    /**
     * Thrown if we failed to complete the content change because
     * the content does not have a committed version. 
     */
    public class NoLatestCommittedVersionException extends ContentOperationFailedException {
        public NoLatestCommittedVersionException() {
            // Inner class, so the message and getContentId() use the enclosing operation's content
            // id.
            super(_contentId.getContentIdString() + " has no latest committed version");
        }
        
        public ContentId getContentId() {
            return _contentId;
        }
    }
    
    public class LatestCommittedIsNotDefaultStageException extends ContentOperationFailedException {
        public LatestCommittedIsNotDefaultStageException() {
            super(_contentId.getContentIdString() + " has a latest committed version that is not default stage");
        }
        
        public ContentId getContentId() {
            return _contentId;
        }
    }    
}
