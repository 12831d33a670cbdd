package com.dorvavia.siteengine.layout.stylesheet;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A renderer wrapper for style sheets rendering
 */
public class RendererForStyleSheets implements Renderer {
    private static Logger logger = LogUtil.getLog(RendererForStyleSheets.class);
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private int cacheTime = 10 * 60 * 1000;
    private final Renderer defaultRenderer;

    public RendererForStyleSheets(Renderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }

    @Override
    public void render(TopModel topModel, RenderRequest req, RenderResponse resp,
            CacheInfo cacheInfo, ControllerContext context) throws RenderException {
        // Set before the branch, so a 304 response also carries the CSS content type.
        resp.setContentType("text/css");
        boolean inPreviewMode = topModel.getRequest().getPreview().isInPreviewMode();
        
        // In preview no Last-Modified, cache time or 304 is applied, so every request renders the
        // stylesheet in full.
        if (!inPreviewMode) {
            long contentModifiedTimeMillis = getContentModifiedTime(topModel);
    
            resp.setDateHeader("Last-Modified", contentModifiedTimeMillis);
            cacheInfo.setCacheTime(cacheTime);
            
            // E.g. modified at 1000500 ms, header 1000000 becomes 1000999, which is not older, so
            // 304. A missing header gives -1 and always renders.
            if (getModifiedSince(req) >= contentModifiedTimeMillis) {
                // 304 Not Modified
                resp.setStatus(304);
                // The body is not rendered for a 304.
                return;
            }
        }
        
        defaultRenderer.render(topModel, req, resp, cacheInfo, context);
    }

    private long getContentModifiedTime(TopModel topModel) {
        Model thisModel = topModel.getLocal().getModel("content");
        
        // The local "content" model must carry a Date under "modified"; it is read without a null
        // check.
        Date contentModifiedDate = (Date) thisModel.getAttribute("modified");
        long contentModifiedTimeMillis = contentModifiedDate.getTime();
        return contentModifiedTimeMillis;
    }

    /**
     * Returns the If-Modified-Since request header as a long.
     * 
     * @param req RenderRequest.
     * 
     * @return The date in milliseconds since 1 January 1970 or -1 if the
     * If-Modified-Since header is not present (or illegal) in the request.
     */
    private long getModifiedSince(RenderRequest req) {
        long modifiedSince = -1;

        try {
            modifiedSince = req.getDateHeader("If-Modified-Since");

            // Date headers sent are only second accuracy. Need to adjust the
            // modified time to just under the next second to ensure a file
            // is only treated as being modified if it really is.
            if (modifiedSince >= 0) {
                // Rounds the second-precision header up to the end of that second, e.g. 1000000
                // becomes 1000999.
                modifiedSince += 999;
            }
        } catch (IllegalArgumentException iae) {
            // Request If-Modified-Since header is illegal. Ignore it.
            logger.log(Level.WARNING, "Illegal If-Modified-Since header, cache check ignored", iae);
        }

        return modifiedSince;
    }
}
