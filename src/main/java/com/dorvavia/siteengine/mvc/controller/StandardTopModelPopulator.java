/*
 * Prepares the top model for a controller before its cache key is computed. It copies the
 * context's path, view and mode into the request scope, adjusts the call scope's cache time, and
 * installs a fresh local model. That local model holds the controller context and a deferred
 * content lookup.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.LazyEvalInvoke;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.model.request.ContentPathFactory;
import com.dorvavia.siteengine.scope.TopModelInternal;
import com.dorvavia.siteengine.scope.request.CallScopeInternal;
import com.dorvavia.siteengine.scope.request.RequestScopeInternal;

import java.lang.reflect.Method;

public class StandardTopModelPopulator
{
    private static final ContentPathFactory CONTENT_PATH_FACTORY =
        ContentPathFactory.getInstance();

    /**
     * Reflected ControllerContext.getContentModel, resolved once when the class loads and shared
     * by every populator instance.
     */
    private static Method method;

    static
    {
        try
        {
            method = ControllerContext.class.getMethod("getContentModel");
        }
        catch(Exception e)
        {
            // will never happen
            method = null;
        }
    }

    /**
     * Runs in a fixed order: request-scope values first, then the call scope, then the local
     * model, which must exist before assignThis writes into it.
     */
    public void populateModeBeforeCacheKey(RenderRequest request, TopModelInternal m,
                                           ControllerContextInternal context)
    {
        ModelDomain domain = context.getModelDomain();

        RequestScopeInternal requestScope = (RequestScopeInternal) m.getRequest();

        ContentId[] path = context.getPath();

        updatePath(requestScope, path);

        requestScope.setView(context.getView());

        requestScope.setMode(context.getMode());

        CallScopeInternal call = (CallScopeInternal) requestScope.getCall();

        initCacheTimeAtThisLevel(call);

        ModelWrite localModel = createLocalModel(domain);
        m.setLocal(localModel);

        assignThis(context, localModel);
    }

    ModelWrite createLocalModel(ModelDomain domain)
    {
        return new ModelBase(domain);
    }

    void initCacheTimeAtThisLevel(CallScopeInternal call)
    {
        call.adjustCacheTime(-1);
    }

    void updatePath(RequestScopeInternal requestScope, ContentId[] path)
    {
        requestScope.setContentPath(CONTENT_PATH_FACTORY.createPath(path));
    }

    void assignThis(ControllerContext params, ModelWrite localModel)
    {
        // The context is not asked for its content model here; the reflected method and the
        // context are stored together as the "content" attribute.
        LazyEvalInvoke lazyContentInvoke = new LazyEvalInvoke(method, params);

        localModel.setAttribute("content", lazyContentInvoke);

        localModel.setAttribute("controllerContext", params);
    }
}
