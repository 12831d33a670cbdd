/*
 * Applies a versioned content object, such as an article, image, audio, video or media gallery, to
 * an existing content in the content server. updatePolicyFromUnifiedContent first picks the
 * version to write to. An uncommitted version named by a versioned id is locked and reused;
 * otherwise a new version is created from the latest committed one, optionally force-unlocking a
 * lock held by the same user. It then checks that the policy is aware of the object's type and
 * applies the object through RepresentationUtil. A failure after the version is obtained aborts
 * it, and abort errors are only logged, so the caller sees the original failure.
 */
package com.dorvavia.content.integration.xml;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.service.UnifiedContentCreator;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.content.representation.Context;
import com.dorvavia.unified.content.ArticleAware_v1;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.AudioAware_v1;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.ImageAware_v1;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.MediaGalleryAware_v1;
import com.dorvavia.unified.content.MediaGallery_v1;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentFactory;
import com.dorvavia.unified.content.VideoAware_v1;
import com.dorvavia.unified.content.Video_v1;
import com.dorvavia.unified.content.impl.RepresentationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updates a content from a UnifiedContent object. 
 */
public class UnifiedContentUpdater {
    private static final Logger LOG = LogUtil.getLog();
    
    private final PolicyCMServer cmServer;
    private UnifiedContentCreator contentCreator;

    @Inject
    public UnifiedContentUpdater(PolicyCMServer cmServer, UnifiedContentCreator contentCreator) {
        this.cmServer = cmServer;
        this.contentCreator = contentCreator;
    }

    public Policy updatePolicyFromUnifiedContent(ContentId idToUpdate, Object object, String modelName,
            UnifiedContentConfig config, boolean forceUnlock, Context context)
        throws CMException, RepresentationApplicationFailedException
    {
        // The version is obtained, and so locked or newly created, before validation, which is why
        // a rejected object must abort it below.
        Policy contentToUpdate = getContentToUpdate(idToUpdate, object, config, forceUnlock);
            
        if (!validateContentAcceptsUnifiedContent(contentToUpdate, object)) {
            abortContentNoExceptionsThrown(contentToUpdate);
            // A type mismatch surfaces as an unchecked ClassCastException naming the id and model,
            // not as a CMException.
            throw new ClassCastException(idToUpdate.getContentIdString() + " does not support " +
                    modelName + " data");
        }
        
        updateRepresentationAwareFromUnifiedContent(object, contentToUpdate, context);
        
        return contentToUpdate;
    }

    /**
     * Only these five pairs are accepted, matched by instanceof on both sides; any other object,
     * including a media reference or null, yields false.
     */
    private boolean validateContentAcceptsUnifiedContent(Policy contentToUpdate, Object object) {
        
        if (object instanceof Article_v1 && contentToUpdate instanceof ArticleAware_v1) {
            return true;
        }
        
        if (object instanceof Video_v1 && contentToUpdate instanceof VideoAware_v1) {
            return true;
        }
        
        if (object instanceof Image_v1 && contentToUpdate instanceof ImageAware_v1) {
            return true;
        }
        
        if (object instanceof Audio_v1 && contentToUpdate instanceof AudioAware_v1) {
            return true;
        }
        
        if (object instanceof MediaGallery_v1 && contentToUpdate instanceof MediaGalleryAware_v1) {
            return true;
        }
        
        return false;
    }

    /**
     * If the given id points to an uncommitted version, that version is locked and returned.
     * Otherwise a new version is created from the latest committed version.
     */
    private Policy getContentToUpdate(ContentId idToUpdate, Object object,
            UnifiedContentConfig config, boolean forceUnlock) throws CMException
    {
        Policy contentToUpdate;
        if (idToUpdate instanceof VersionedContentId) {
            /* Content id has version. The version might not be committed. */
            
            if (idToUpdate instanceof ExternalContentId) {
                // A symbolic external id is translated to a real id before the policy is fetched.
                idToUpdate = cmServer.translateSymbolicContentId(idToUpdate);
            }
            
            Policy policy = cmServer.getPolicy(idToUpdate);

            if (policy.getContent().getVersionInfo().isCommitted()) {
                contentToUpdate = createNewContentVersion(idToUpdate, object, config, forceUnlock);
            }
            else {
                contentToUpdate = policy;
                policy.getContent().lock();
            }
        }
        else {
            /* Has no version, so a new version is created from the latest committed one. */
            contentToUpdate = createNewContentVersion(idToUpdate, object, config, forceUnlock);
        }
        
        return contentToUpdate;
    }

    public void updateRepresentationAwareFromUnifiedContent(Object newData, Policy contentToUpdate,
            Context context) throws CMException, RepresentationApplicationFailedException 
    {
        // The success flag lets the finally block abort only on failure, while any exception,
        // checked or unchecked, propagates unchanged without a catch and rethrow.
        boolean success = false;
        try {
            RepresentationUtil.applyRepresentation(contentToUpdate, newData, context);
            success = true;
        } finally {
            if (!success) {
                abortContentNoExceptionsThrown(contentToUpdate);
            }
        }
    }

    /**
     * A null policy is ignored, and an exception from the abort is logged as a warning and
     * swallowed, so this can run on a failure path without masking the original error.
     */
    public void abortContentNoExceptionsThrown(Policy policy) {
        if (policy != null) {
            try {
                cmServer.abortContent(policy);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not abort content created by failed import of " + 
                        policy.getContentId().getContentIdString(), e);
            }
        }
    }

    private Policy createNewContentVersion(ContentId idToUpdate, Object object,
            UnifiedContentConfig config, boolean forceUnlock) throws CMException
    {
        // -8 selects the latest committed version
        VersionedContentId latestCommitted =
            new VersionedContentId(idToUpdate, -8);
        // The cast to Content is needed for the lock info and forced unlock calls below.
        Content content = (Content) cmServer.getContent(latestCommitted);
            
        if (forceUnlock) {
            LockInfo lockInfo = content.getLockInfo();
                
            // Only a lock held by the current caller's own user id is broken; a null lock info
            // means there is no lock, and locks held by other users are left in place.
            if ((lockInfo != null) && 
                    lockInfo.getLocker().getUserId().equals(cmServer.getCurrentCaller().getUserId())) {
                LOG.info("Content " + content.getContentId().getContentIdString() + 
                        " was locked by this user in another session. Forcing unlock.");
                
                content.forcedUnlock();
            }
        }
            
        UnifiedContentFactory factory = config.getUnifiedContentFactory();
        // The new version is based on the latest committed version and keeps that content's input
        // template.
        Policy policy = contentCreator.
        createUnifiedContentVersion(latestCommitted, content.getInputTemplateId(), object, config, factory);
        return policy;
     }
}
