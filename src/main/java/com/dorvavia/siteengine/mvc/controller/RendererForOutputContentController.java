/*
 * Wraps another renderer and logs diagnostics before every render: the local model's "contentId"
 * and the mode at FINE, and the whole top model at FINEST. It then passes all arguments unchanged
 * to the wrapped renderer.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renderer that logs the content id, mode and model, then delegates to
 * the default renderer.
 */
public class RendererForOutputContentController implements Renderer {
    /**
     * The logger is named after SystemControllerDelegate, so these messages follow that logger's
     * level configuration.
     */
    private static Logger logger = LogUtil.getLog(SystemControllerDelegate.class);
    private final Renderer defaultRenderer;

    public RendererForOutputContentController(Renderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }

    public void render(TopModel m, RenderRequest req,
            RenderResponse resp, CacheInfo cacheInfo,
            ControllerContext context) throws RenderException {
        renderBase(context, m, req, resp, cacheInfo);
    }

    protected void renderBase(ControllerContext renderParams, TopModel data, RenderRequest req,
            RenderResponse resp, CacheInfo cacheInfo) throws RenderException {
        Model localModel = data.getLocal();
        // Throws ClassCastException if the attribute holds something other than a ContentId. A
        // missing attribute is logged as null.
        ContentId contentId = (ContentId) localModel.getAttribute("contentId");
        logContentIdAndMode(contentId, renderParams.getMode(), Level.FINE);
        logModel(data, Level.FINEST);
        defaultRenderer.render(data, req, resp, cacheInfo, renderParams);
    }

    private void logModel(TopModel data, Level level) {
        // The level check avoids calling toString on the whole model when FINEST is off.
        if (logger.isLoggable(level)) {
            logger.log(level, data.toString());
        }
    }

    private void logContentIdAndMode(ContentId contentId, String mode, Level level) {
        if (logger.isLoggable(level)) {
            logger.log(level, "ContentId: " + contentId + " Mode: " + mode);
        }
    }

    public Renderer getDefaultRenderer() {
        return defaultRenderer;
    }

}
