/*
 * Finds the preview URL for a policy by reading a controller class name from the policy's output
 * template for the given mode, loading that class by reflection and asking a new instance for the
 * URL. getPreviewInfo checks each step in turn and returns null as soon as the template, the class
 * name or the controller is missing, while getPreviewController turns each listed load failure
 * into a logged warning and a null. A fresh controller and context are built on every call.
 */
package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.impl.PolicyCMServerExtended;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to get Preview URLs from a Policy.
 *
 */
public class PreviewControllerUtil {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Wraps whatever the controller returned, so the wrapped URL can be null even when
     * getPreviewInfo returns an object rather than null.
     */
    public static class PreviewInfo {
        private final String _previewUrl;

        public PreviewInfo(String previewUrl) {
            this._previewUrl = previewUrl;
        }

        public String getPreviewUrl() {
            return _previewUrl;
        }
    }

    /**
     * Get PreviewInfo about the policy.
     *
     * @return A PreviewInfo or null if there is no preview.
     */
    public PreviewInfo getPreviewInfo(Policy policy, String previewMode) throws CMException {
        // A null path makes the context fall back to an empty array.
        return getPreviewInfo(policy, previewMode, null);
    }

    /**
     * Get PreviewInfo about the policy.
     *
     * @return A PreviewInfo or null if there is no preview.
     */
    public PreviewInfo getPreviewInfo(Policy policy, String previewMode, ContentId[] previewContext) throws CMException {
        OutputTemplate outputTemplate = policy.getOutputTemplate(previewMode);
        String previewControllerClassName;

        if (outputTemplate == null) {
            return null;
        }

        // The controller class name sits in the template's preview/controller component under the
        // value key.
        previewControllerClassName = outputTemplate.getComponent("preview/controller", "value");

        if (previewControllerClassName == null) {
            return null;
        }

        PreviewController previewController = getPreviewController(previewControllerClassName);

        if (previewController == null) {
            return null;
        }

        CmClient cmClient = null;

        // Only an extended CM server exposes a client; otherwise the controller gets a context
        // whose getCmClient returns null.
        if (policy.getCMServer() instanceof PolicyCMServerExtended) {
            cmClient = ((PolicyCMServerExtended)policy.getCMServer()).getCmClient();
        }

        PreviewControllerContext context = new PreviewControllerContextImpl(cmClient, previewContext);

        return new PreviewInfo(previewController.getPreviewUrl(policy.getContentId(), previewMode, context));
    }

    /**
     * @return A PreviewController loaded from the given class name, or null if there is an error.
     */
    private PreviewController getPreviewController(String controllerClassName) {
        try {
            // newInstance needs an accessible no-argument constructor, and the cast throws
            // ClassCastException when the class does not implement PreviewController.
            Class<?> controllerClass = Class.forName(controllerClassName);
            return (PreviewController) controllerClass.newInstance();
        } catch (LinkageError e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        } catch (ClassNotFoundException e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        } catch (IllegalAccessException e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        } catch (InstantiationException e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        } catch (SecurityException e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        } catch (ClassCastException e) {
            LOG.log(Level.WARNING, "Unable to load preview controller", e);
            return null;
        }
    }
}
