/*
 * Extends PreviewScope with access to the preview context menu.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.siteengine.model.request.PreviewScope;
import com.dorvavia.siteengine.preview.contextmenu.ContextMenu;

public interface PreviewScopeInternal extends PreviewScope{
    public ContextMenu getContextMenu();
}
