/*
 * Static helpers that wrap preview actions from PreviewActionShortcuts into labelled
 * ContextMenuItem objects. There are view and edit variants. Each has an overload that passes an
 * event-data map through to the action, while the plain forms build the action from the content id
 * alone.
 */
package com.dorvavia.siteengine.preview.contextmenu;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PreviewActionShortcuts;

import java.util.Map;

public class ContextItemFactory {

    public static ContextMenuItem createViewItem(String name, ContentId contentId) {
        return new ContextMenuItem(name, PreviewActionShortcuts.getViewAction(contentId));
    }

    public static ContextMenuItem createViewItem(String name, ContentId contentId, Map eventData) {
        return new ContextMenuItem(name, PreviewActionShortcuts.getViewAction(contentId, eventData));
    }

    public static ContextMenuItem createEditItem(String name, ContentId contentId) {
        return new ContextMenuItem(name, PreviewActionShortcuts.getEditAction(contentId));
    }

    public static ContextMenuItem createEditItem(String name, ContentId contentId, Map eventData) {
        return new ContextMenuItem(name, PreviewActionShortcuts.getEditAction(contentId,eventData));
    }
}
