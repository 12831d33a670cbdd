/*
 * Acts as a RenderController by delegating every render hook to an instance of a Java class named
 * in the child policy "renderControllerClass". initSelf trims the name, loads the class through
 * the current thread's context class loader and keeps one instance, which every later hook call on
 * this policy shares. Several cases leave controller null: a blank name, a load or instantiation
 * failure that getController catches, or an object that is not a RenderController. The hooks then
 * fall back: getCacheKey returns the default cache key, getRenderer the default renderer, and the
 * other hooks do nothing. Caught load failures are logged with the class name and content id.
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

import java.util.logging.Level;
import java.util.logging.Logger;

public class RenderControllerJavaClassPolicy extends PolicyImplBase
        implements RenderController {
    private static final Logger LOG = LogUtil.getLog(RenderControllerJavaClassPolicy.class);

    /**
     * Stays null until initSelf finds a usable class.
     */
    private RenderController controller = null;

    @Override    
    protected void initSelf() {
        try {
            super.initChildPolicies();
            SingleValued renderControllerClassPolicy = (SingleValued) getChildPolicy("renderControllerClass");
            // The child policy is dereferenced without a null check, so it must exist; only
            // CMException is caught below.
            String publicControllerClassName = renderControllerClassPolicy.getValue();
            
            // Example: " com.example.Ctrl " is trimmed to "com.example.Ctrl", while a value of
            // only spaces trims to "" and skips loading.
            if (publicControllerClassName != null && ! "".equals(publicControllerClassName.trim())) {
                publicControllerClassName = publicControllerClassName.trim();
                Object c = getController(publicControllerClassName);
                // instanceof is false for the null that getController returns on failure, so a
                // failed load also leaves controller null.
                if (c instanceof RenderController) {
                    controller = (RenderController) c;
                }
            }            
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to init render controller class for content: " + getContentId(), e);
        }
    }
    
    public Object getController(String controllerClassName) {
        try {
            // Passing true runs the class's static initialisers now. An error raised there arrives
            // as ExceptionInInitializerError, which is a LinkageError and is caught below.
            Class<?> controllerClass = Class.forName(controllerClassName, true, Thread
                    .currentThread().getContextClassLoader());
            // Needs an accessible no-argument constructor; exceptions thrown by that constructor
            // itself are not among those caught.
            return controllerClass.newInstance();
        } catch (LinkageError e) {
            log(controllerClassName, e);
        } catch (ClassNotFoundException e) {
            log(controllerClassName, e);
        } catch (IllegalAccessException e) {
            log(controllerClassName, e);
        } catch (InstantiationException e) {
            log(controllerClassName, e);
        } catch (SecurityException e) {
            log(controllerClassName, e);
        } catch (ClassCastException e) {
            log(controllerClassName, e);
        }
        
        return null;
    }

    private void log(String controllerClassName, Throwable e) {
        // Example message: Unable to load render controller class: 'com.example.Ctrl', content:
        // followed by the content id.
        String message = String.format("Unable to load render controller class: '%s', content: %s.", controllerClassName, getContentId());
        LOG.log(Level.WARNING, message, e);
    }
    
    @Override
    public Object getCacheKey(RenderRequest request, TopModel defaultModel, Object defaultCacheKey, ControllerContext renderParams) {
        if (controller != null && controller instanceof RenderController) {
            return controller.getCacheKey(request, defaultModel, defaultCacheKey, renderParams);
        } else {
            return defaultCacheKey;
        }
    }

    @Override
    public void populateModelAfterCacheKey(RenderRequest request, TopModel defaultModel, CacheInfo cacheInfo, ControllerContext controllerParams) {
        if (controller != null && controller instanceof RenderController) {
            controller.populateModelAfterCacheKey(request, defaultModel, cacheInfo, controllerParams);
        }
    }

    @Override
    public void populateModelBeforeCacheKey(RenderRequest request, TopModel defaultModel, ControllerContext renderParams) {
        if (controller != null && controller instanceof RenderController) {
            controller.populateModelBeforeCacheKey(request, defaultModel, renderParams);
        }
    }

    @Override
    public Renderer getRenderer(RenderRequest request, TopModel defaultModel, Renderer defaultRenderer, ControllerContext controllerParams) {
        if (controller != null && controller instanceof RenderController) {
            return controller.getRenderer(request, defaultModel, defaultRenderer, controllerParams);
        } else return defaultRenderer;
    }

    public void postRender(RenderRequest request, TopModel defaultModel) {
        if (controller != null && controller instanceof RenderController) {
            controller.postRender(request, defaultModel);
        }
    }
}
