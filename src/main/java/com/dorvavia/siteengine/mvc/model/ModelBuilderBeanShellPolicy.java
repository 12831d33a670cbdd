/*
 * Acts as a RenderController by handing each render hook to a controller object built from a
 * BeanShell script held in the child policy "bshscript". initSelf turns the script into a Class
 * once. After that, every hook calls getController, which creates a new instance, so state set on
 * the controller in one hook is not visible in the next. The hooks fall back when no class was
 * loaded, when instantiation fails, or when the instance is not a RenderController. In that case
 * getCacheKey returns the default key, getRenderer returns the default renderer, and the other
 * hooks do nothing.
 */
package com.dorvavia.siteengine.mvc.model;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderController;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.script.beanshell.BeanshellClassService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelBuilderBeanShellPolicy extends PolicyImplBase implements RenderController {
    /**
     * Logger.
     */
    private static Logger logger=LogUtil.getLog(ModelBuilderBeanShellPolicy.class);

    /**
     * The bean shell class 
     */
    private Class beanShellClass;

    @Override
    protected void initSelf() {
        try {
            SingleValued singleValue=(SingleValued) getChildPolicy("bshscript");
            // A missing policy or a null value leaves beanShellClass null, which sends every hook
            // down its fallback path.
            if (singleValue!=null && singleValue.getValue()!=null) {
                beanShellClass=new BeanshellClassService().getClass(singleValue.getValue());
            }
        } catch (CMException e) {
            // On CMException the class keeps whatever value it had, which is null on the first
            // init.
            logger.log(Level.WARNING, "Unable to get bean shell script", e);
        }
    }

    public Object getController() {
        if (beanShellClass!=null) {
            Object controller=null;
            try {
                // Needs an accessible no-argument constructor. The two caught failures are logged
                // without their exception and leave controller null, which callers treat as no
                // controller.
                controller=beanShellClass.newInstance();
            } catch (InstantiationException e) {
                logger.log(Level.WARNING, "Unable to instantiate bean shell controller.");
            } catch (IllegalAccessException e) {
                logger.log(Level.WARNING, "Unable to access bean shell controller.");
            }
            return controller;
        } else return null;
    }    

    public Object getCacheKey(RenderRequest request, TopModel m, Object defaultKey, ControllerContext context) {
        // Each hook gets its own fresh instance. For example, a value stored in a field during
        // populateModelBeforeCacheKey is gone by the time getRenderer runs.
        Object controller=getController();
        if (controller!=null && controller instanceof RenderController) {
            return ((RenderController) controller).getCacheKey(request, m, defaultKey, context);
        } else {
            // Example: with no script configured, the key passed in as defaultKey is used
            // unchanged.
            return defaultKey;
        }
    }

    public void populateModelAfterCacheKey(RenderRequest request, TopModel m, CacheInfo cacheInfo, ControllerContext context) {
        Object controller=getController();
        if (controller!=null && controller instanceof RenderController) {
            ((RenderController) controller).populateModelAfterCacheKey(request, m, cacheInfo, context);
        }
    }

    public void populateModelBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
        Object controller=getController();
        if (controller!=null && controller instanceof RenderController) {
            ((RenderController) controller).populateModelBeforeCacheKey(request, m, context);
        }
    }

    public Renderer getRenderer(RenderRequest request, TopModel m, Renderer defaultRenderer, ControllerContext controllerParams) {
        Object controller=getController();
        if (controller!=null && controller instanceof RenderController) {
            return ((RenderController) controller).getRenderer(request, m, defaultRenderer, controllerParams);
        } else {
            return defaultRenderer;
        }
    }

    public void postRender(RenderRequest request, TopModel m) {
        Object controller=getController();
        if (controller!=null && controller instanceof RenderController) {
            ((RenderController) controller).postRender(request, m);
        }
    }

}
