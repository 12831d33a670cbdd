/*
 * Per-request preview state: the preview and interactive-preview flags, a writable data model and
 * a context menu are fixed at construction. When a GUI resource bundle is given, it is wrapped so
 * that lookups fall back to the key itself, and the context menu tooltip is read from it under
 * "cm.preview.HoverTitle". Without a bundle, getGuiResourceBundle returns null and the tooltip is
 * not set.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.request.GuiResourceBundle;
import com.dorvavia.siteengine.model.request.PreviewScope;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenu;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenuImpl;

import java.util.ResourceBundle;

public class PreviewScopeImpl implements PreviewScope, PreviewScopeInternal {
    private final boolean inPreviewMode;
    private final boolean isInteractivePreviewMode;
    private final ModelWrite data;
    /**
     * One menu per scope, returned by getContextMenu, so the tooltip set in the constructor
     * travels with it.
     */
    private final ContextMenuImpl contextMenu = new ContextMenuImpl();
    private final GuiResourceBundle safeGuiResourceBundle;

    public PreviewScopeImpl(
            boolean inPreviewMode,
            boolean isInteractivePreviewMode,
            ResourceBundle guiResourceBundle,
            ModelWrite data) {
        this.inPreviewMode = inPreviewMode;
        this.isInteractivePreviewMode = isInteractivePreviewMode;
        this.data = data;

        if (null != guiResourceBundle) {
            this.safeGuiResourceBundle = new GuiResourceBundleImpl(guiResourceBundle);
            contextMenu.setTooltip(safeGuiResourceBundle.getString("cm.preview.HoverTitle"));
        } else {
            safeGuiResourceBundle = null;
        }
    }

    public boolean isInPreviewMode() {
        return inPreviewMode;
    }

    public boolean isInInteractivePreviewMode() {
        return isInteractivePreviewMode;
    }

    public ModelWrite getData()
    {
        return data;
    }

    public ContextMenu getContextMenu()
    {
        return contextMenu;
    }

    public GuiResourceBundle getGuiResourceBundle() {
        return safeGuiResourceBundle;
    }

    private static class GuiResourceBundleImpl implements GuiResourceBundle
    {
        private final ResourceBundle _guiResourceBundle;

        public GuiResourceBundleImpl(ResourceBundle guiResourceBundle) {
            _guiResourceBundle = guiResourceBundle;
        }

        // safe bundle
        public String getString(String key) {
            // Any RuntimeException from the lookup, such as a missing key, yields the key itself;
            // for example, a bundle lacking "cm.preview.HoverTitle" makes that same string the
            // tooltip.
            try {
                return this._guiResourceBundle.getString(key);
            } catch (RuntimeException e) {
                return key;
            }
        }
    }
}
