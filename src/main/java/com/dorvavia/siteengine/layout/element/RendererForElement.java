/*
 * Renders an element by delegating to a wrapped renderer, and in interactive preview mode brackets
 * that output with a context menu. The menu is pushed and given one link, labelled from the
 * bundle's open prefix and suffix around the element's name attribute. Its start markup is written
 * before the delegated output; afterwards the stop markup is written and the menu popped, so
 * push/pop and start/stop stay paired around the element.
 */
package com.dorvavia.siteengine.layout.element;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PreviewActionShortcuts;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.request.GuiResourceBundle;
import com.dorvavia.siteengine.model.request.PreviewScope;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenu;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenuRenderer;
import com.dorvavia.siteengine.scope.request.PreviewScopeInternal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic renderer for elements. In interactive preview mode the element
 * output is wrapped in a context menu with a link for opening the element;
 * the actual rendering is delegated to the default renderer.
 */
public class RendererForElement implements Renderer {
    private static Logger logger = LogUtil.getLog(RendererForElement.class);
    private final Renderer defaultRenderer;
    /**
     * Static and shared by every instance of this renderer.
     */
    static ContextMenuRenderer contextMenuRenderer = new ContextMenuRenderer();

    RendererForElement() {
        defaultRenderer = null;
    }

    public RendererForElement(Renderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }

    @Override
    public void render(TopModel m, RenderRequest req, RenderResponse resp,
            CacheInfo cacheInfo, ControllerContext context)
            throws RenderException {
        TopModel topModel = m;
        PreviewScope preview = topModel.getRequest()
                .getPreview();
        boolean inPreviewMode = preview.isInPreviewMode();
        // Tools appear only when preview mode and interactive preview mode are both on.
        boolean displayTools = inPreviewMode
                && preview.isInInteractivePreviewMode();
        
        // These stay null outside interactive preview; the closing block reads them only under the
        // same displayTools flag, so they are set whenever it runs.
        PrintWriter writer = null;
        ContextMenu contextMenu = null;
        if (displayTools) {
            try {
                contextMenu = ((PreviewScopeInternal) preview).getContextMenu();
                // Pushed before the link is added so that the item lands on this element's menu
                // level; the matching pop follows the element's output below.
                contextMenu.push();
                
                GuiResourceBundle bundle = ((PreviewScopeInternal) preview).getGuiResourceBundle();

                ContentId elementId = context.getContentId();
                // Without a bundle the label falls back to "Open" with an empty suffix.
                String openPrefix = bundle != null ? bundle.getString("cm.preview.Open.prefix") : "Open";
                String openSuffix = bundle != null ? bundle.getString("cm.preview.Open.suffix") : "";
                
                String attribute = getContextMenuLabel(context);
                
                // A space is added only next to a non-empty prefix or suffix, so prefix "Open",
                // name "Teaser" and suffix "" give "Open Teaser" with no trailing space.
                String label = openPrefix + 
                    (StringUtil.isEmpty(openPrefix) ? "" : " ") +
                    attribute +
                    (StringUtil.isEmpty(openSuffix) ? "" : " ") +
                    openSuffix;
                
                setupContextMenu(contextMenu, elementId, label);
                
                writer = resp.getWriter();
                contextMenuRenderer.renderStart(writer, contextMenu);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not render context menu.", e);
                // Rethrowing here happens before the default renderer runs, so no element output
                // is written.
                throw new RenderException(e);
            }
        }
        
        renderDefault(m, req, resp, cacheInfo, context);
        
        if (displayTools) {
            try {
                // Closes the markup on the same writer that received renderStart.
                contextMenuRenderer.renderStop(writer);
                contextMenu.pop();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not render context menu.", e);
                throw new RenderException(e);
            }
        }
    }

    /**
     * The name attribute is either a Model holding the text under "value" or the text itself; any
     * other type fails the String cast.
     */
    private String getContextMenuLabel(ControllerContext context) {
        Object nameAttribute = context.getContentModel().getAttribute("name");
        String name;
        if (nameAttribute instanceof Model) {
            name = (String) ((Model) nameAttribute).getAttribute("value");
        } else {
            name = (String) nameAttribute;
        }
        return name;
    }

    void renderDefault(TopModel m, RenderRequest req, RenderResponse resp,
            CacheInfo cacheInfo, ControllerContext context)
            throws RenderException {
        // All arguments pass through unchanged to the wrapped renderer.
        defaultRenderer.render(m, req, resp, cacheInfo, context);
    }

    void setupContextMenu(ContextMenu contextMenu, ContentId contentId, String label) {
        // Adds one link item whose target comes from getViewAction for the element's content id.
        contextMenu.addLinkItem(label, getViewAction(contentId));
    }

    String getViewAction(ContentId contentId) {
        return PreviewActionShortcuts.getViewAction(contentId);
    }
}
