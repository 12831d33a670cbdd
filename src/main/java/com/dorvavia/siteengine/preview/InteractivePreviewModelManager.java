/*
 * Applies edits collected on a preview page to content as writable models, then either commits all
 * of them or aborts all of them. commit threads one result object and one map from content id
 * string to model through three steps in order: editable attributes, then slot element lists, then
 * commit or rollback. Each content id is permission-checked and lock-checked before a model is
 * fetched. Once the result records any failure, no further models are fetched and slot lists are
 * not rewritten. Running editables before slots lets a slot reuse the model already opened for the
 * same content.
 */
package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.siteengine.layout.slot.SlotPolicy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to commit changes made on a controller preview page.
 */
public class InteractivePreviewModelManager
{
    private static Logger logger = LogUtil.getLog(InteractivePreviewModelManager.class);

    private final PolicyCMServer _cmServer;

    private final ModelManager _modelManager;

    public InteractivePreviewModelManager(
        PolicyCMServer cmServer, ModelManager modelManager)
    {
        _cmServer = cmServer;
        _modelManager = modelManager;
    }

    private void updateSlots(SlotStateBean slotStateBean, HashMap<String, ModelWrite> modelMap, InteractivePreviewCommitResult commitResult) {
        List<SlotBean> slots = slotStateBean.getSlots();
        fillMapWithWritableModelsPerContentId(slots, modelMap, commitResult);
        // Slot lists are rewritten only when every content id so far got a model; after any
        // failure the map may lack entries, so rewriting is skipped.
        if (commitResult.isSuccessful()) {
            updateSlots(slots, modelMap);
        }
    }

    private void commitOrRollbackAllModels(HashMap<String, ModelWrite> modelMap, InteractivePreviewCommitResult commitResult) {
        // One recorded failure from either step aborts every model in the map, including those
        // that were edited without trouble.
        if (commitResult.isSuccessful()) {
            commitChanges(modelMap, commitResult);
        } else {
            rollBackChanges(modelMap);
        }
    }

    private void rollBackChanges(HashMap<String, ModelWrite> modelMap)
    {
        for (ModelWrite model : modelMap.values()) {

            try {
                // Each abort is attempted on its own; a CMException is logged and the loop moves
                // on to the next model.
                _cmServer.abortContent(getPolicyFromModel(model), true);
            } catch (CMException e) {
                logger.log(Level.WARNING, "Unable to abort model: " + getContentIdFromModel(model), e);
            }
        }
    }

    private void commitChanges(HashMap<String, ModelWrite> modelMap, InteractivePreviewCommitResult commitResult)
    {
        // Models commit one by one in HashMap order; if a later commit fails, earlier ones in this
        // loop stay committed and the failure is recorded as error content.
        for (ModelWrite model : modelMap.values()) {
            try {
                _modelManager.commitModel(model);
                if(!commitResult.getLockedByMeContent().contains(getContentIdFromModel(model))) {
                    commitResult.addUpdatedContent(getContentIdFromModel(model));
                }
            } catch (Exception e) {
                // A failure here is recorded as error content, so the result no longer reports
                // success.
                addErrorAndLog(commitResult, getContentIdFromModel(model), e);
            }
        }
    }

    private void updateSlots(List<SlotBean> slots, HashMap<String, ModelWrite> modelMap)
    {
        for (SlotBean slotBean : slots) {
            try {
                // When this runs, every slot's content id has a model in the map: any id that
                // could not get one recorded a failure, and this method is reached only on
                // success.
                Policy policy = getPolicyFromModel(modelMap.get(slotBean.getContentId()));
                SlotPolicy slotPolicy = (SlotPolicy) policy.getChildPolicy(slotBean.getSlotId());
                ContentList elementList = getContentListFromSlot(slotPolicy);
                List<String> elementsContentIdStrings = slotBean.getElements();
                updateContentList(elementList, elementsContentIdStrings);
            } catch (CMException e) {
                // Only logged: the result stays successful, so the remaining slots and the commit
                // still go ahead.
                logger.log(Level.WARNING, "Unable to update slot in content " + slotBean.getContentId());
            }
        }
    }

    private Policy getPolicyFromModel(ModelWrite model) {
        // The model keeps its policy under the _data attribute; a null model gives a null policy.
        return (Policy) (model != null ? model.getAttribute("_data") : null);
    }

    private VersionedContentId getContentIdFromModel (ModelWrite model) {
        return model != null ? getPolicyFromModel(model).getContentId() : null;
    }

    private ContentList getContentListFromSlot(SlotPolicy slotPolicy) throws CMException
    {
        ContentList elementList = slotPolicy.getElements();
        return elementList;
    }

    /**
     * Replaces the list contents with references built from the given id strings, in the given
     * order; an empty input leaves the list empty.
     */
    public static void updateContentList(ContentList elementList,
                                         List<String> elementsContentIdStrings)
        throws CMException
    {
        clearContentList(elementList);

        for (String elementContentIdString : elementsContentIdStrings) {
            ContentId elementContentId =
                ContentIdFactory.createContentId(elementContentIdString);
            ContentReference reference =
                new ContentReference(elementContentId.getContentId(), null);
            elementList.add(elementList.size(), reference);
        }
    }

    private static void clearContentList(ContentList elementList) throws CMException
    {
        // Removes from the tail until the size is zero, so none of the old elements remain before
        // the new ones are appended.
        while (elementList.size() > 0) {
            elementList.remove(elementList.size() - 1);
        }
    }

    private void fillMapWithWritableModelsPerContentId(List<SlotBean> slots, HashMap<String, ModelWrite> modelMap, InteractivePreviewCommitResult commitResult)
    {
        Set<String> hasProcessedSet = new HashSet<String>();

        for(SlotBean slotBean : slots) {
            String contentIdString = slotBean.getContentId();
            // add returns false for an id seen before, so content holding several slots is checked
            // and loaded once; ids already opened by the editables step are skipped entirely.
            if(hasProcessedSet.add(contentIdString)) {
                if(modelMap.containsKey(contentIdString)) {
                    continue;
                }
                ContentId contentId = ContentIdFactory.createContentId(contentIdString);
                try {
                    boolean hasEditAndViewPermission = hasEditAndViewPermission(contentId);
                    if(!hasEditAndViewPermission){
                        commitResult.addNoPermissionContent(contentId);
                    } else {
                        addToModelMapIfNotLocked(modelMap, contentIdString, contentId, commitResult);
                    }
                } catch (CMException e) {
                    addErrorAndLog(commitResult, contentId, e);
                }
            }
        }
    }

    /**
     * Records the id as locked when it is locked and the caller cannot get the lock. Otherwise it
     * loads a committable model of the latest version, but only while the result is still
     * successful, so after any failure nothing more is loaded.
     */
    @SuppressWarnings("deprecation")
    private void addToModelMapIfNotLocked(HashMap<String, ModelWrite> modelMap, String contentIdString, ContentId contentId, InteractivePreviewCommitResult commitResult) throws CMException {
        if (LockUtil.isLocked(contentId, _cmServer) && !LockUtil.canCallerGetLock(contentId, _cmServer.getCurrentCaller(), _cmServer)) {
            commitResult.addLockedContent(contentId);
        } else if (commitResult.isSuccessful()) {
            try {
                ModelWrite model;
                // Both branches load the same model; the lock check only decides whether the id is
                // also recorded as locked by the caller, which later keeps it out of the updated
                // list.
                if (LockInfo.isLockedBy(_cmServer.getLockInfo(contentId), _cmServer.getCurrentCaller())) {
                    model = _modelManager.getCommittableModel(contentId.getLatestVersionId());
                    commitResult.addLockedByMeContent(getContentIdFromModel(model));
                } else {
                    model = _modelManager.getCommittableModel(contentId.getLatestVersionId());
                }
                modelMap.put(contentIdString, model);
            } catch (Exception e) {
                addErrorAndLog(commitResult, contentId, e);
            }
        }
    }

    private boolean hasEditAndViewPermission(ContentId contentId)
        throws CMException
    {
        // Both WRITE and READ must be granted; && skips the READ check when WRITE is refused.
        return _cmServer.checkPermission(contentId,
                                         PermissionFactory.create("WRITE", contentId),
                                         true) &&
               _cmServer.checkPermission(contentId,
                                         PermissionFactory.create("READ", contentId),
                                         true);
    }

    public InteractivePreviewCommitResult commit(PreviewStateBean previewStateBean)
    {
        InteractivePreviewCommitResult commitResult = new InteractivePreviewCommitResult();
        HashMap<String, ModelWrite> modelMap = new HashMap<String, ModelWrite>();
        updateEditables(previewStateBean.getEditablesMap(), modelMap, commitResult);
        updateSlots(previewStateBean.getSlotStateBean(), modelMap, commitResult);
        commitOrRollbackAllModels(modelMap, commitResult);
        return commitResult;
    }

    @SuppressWarnings("unchecked")
    private void updateEditables(Map<String, Map<String, Object>> editablesMap, HashMap<String, ModelWrite> modelMap, InteractivePreviewCommitResult commitResult)
    {
        for (Map.Entry<String, Map<String, Object>> entry : editablesMap.entrySet()) {
            String contentIdString = entry.getKey();
            ContentId contentId = ContentIdFactory.createContentId(contentIdString);
            try {
                boolean hasEditAndViewPermission = hasEditAndViewPermission(contentId);
                if (!hasEditAndViewPermission){
                    commitResult.addNoPermissionContent(contentId);
                } else {
                    addToModelMapIfNotLocked(modelMap, contentIdString, contentId, commitResult);
                    // No model here means the id was recorded as locked or errored, or an earlier
                    // failure stopped loading; its attributes are then dropped.
                    ModelWrite model = modelMap.get(contentIdString);
                    if(model == null) {
                        continue;
                    }
                    for (Map.Entry<String, Object> attributes : entry.getValue().entrySet()) {
                        // Each attribute key is passed as a path with "." as the separator
                        // argument; the change stays on the model until commitOrRollbackAllModels
                        // commits it.
                        ModelPathUtil.set(model, attributes.getKey(), ".", attributes.getValue());
                    }
                }
            } catch (CMException e) {
                addErrorAndLog(commitResult, contentId, e);
            }catch (RuntimeException e) {
                addErrorAndLog(commitResult, contentId, e);
            }
        }
    }

    private void addErrorAndLog(
        InteractivePreviewCommitResult commitResult, ContentId contentId, Throwable t)
    {
        // A null id is logged as null and still added to the error list.
        String contentIdString = contentId != null ? contentId.getContentId().getContentIdString() : null;
        logger.log(Level.WARNING, "Unable to update content " + contentIdString, t);
        commitResult.addErrorContent(contentId);
    }
}
