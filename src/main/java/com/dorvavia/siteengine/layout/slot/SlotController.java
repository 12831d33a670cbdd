package com.dorvavia.siteengine.layout.slot;

import com.dorvavia.model.Model;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.scope.content.ContextScopeImpl;
import com.dorvavia.siteengine.scope.content.ContextScopeWrite;

/**
 * Controller for slots.
 * 
 * Synchronizes a ContextScope when it's used by a container
 * by pushing a slot scope before rendering and popping it afterwards.
 */
public class SlotController extends RenderControllerBase {
    /**
     * The Slot object is expected under the model attribute "_data".
     */
    Slot getSlot(Model slotModel) {
        Slot slot = (Slot) slotModel.getAttribute("_data");
        return slot;
    }
    
    /**
     * Change the ContextScope before the cache key is generated
     */
    @Override
    public void populateModelBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
       // The slot scope is pushed before the cache key is built, so the key sees the slot's
       // context; postRender pops it.
       ContextScopeWrite contextScope = (ContextScopeWrite) m.getContext();
       Model slotModel = context.getContentModel();
       Slot slot = getSlot(slotModel);
       contextScope.createNewSlotScope(slot, slotModel);
    }
    
    /**
     * Loads the slot's elements after the cache key is generated
     * when in interactive preview mode.
     */
    @Override
    public void populateModelAfterCacheKey(RenderRequest request, TopModel m, CacheInfo cacheInfo, ControllerContext context) {
        if ((m.getRequest().getPreview().isInInteractivePreviewMode())) {
            Model slotModel = context.getContentModel();
            Slot slot = getSlot(slotModel);
            // The result is discarded; the call is made only to load the elements in interactive
            // preview.
            slot.getElements();
        }
    }
    
    /**
     * Disables a slot from the ContextScope after the container has rendered
     * the slot.
     */
    @Override
    public void postRender(RenderRequest request, TopModel m) {
        // Pops the scope pushed in populateModelBeforeCacheKey; the context must also be a
        // ContextScopeImpl.
        ContextScopeImpl contextScope = (ContextScopeImpl) m.getContext();
        contextScope.popSlotScope();
    }    
}
