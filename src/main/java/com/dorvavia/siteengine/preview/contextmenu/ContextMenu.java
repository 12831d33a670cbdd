package com.dorvavia.siteengine.preview.contextmenu;

import com.dorvavia.cm.ContentId;

import java.util.List;

/**
 * Collects the context menu items for one rendered element. Use push and pop to drop items that
 * were added inside a nested scope.
 */
public interface ContextMenu {

    public void addEditItem(ContentId contentId);

    public void addViewItem(ContentId contentId);

    public void addLinkItem(String name, String url);

    public void addItem(ContextMenuItem contextmenuItem);

    public List<ContextMenuItem> getItems();

    /**
     * Pushes the current menu status on a stack. Use "pop" to remove added elements.
     */
    public void push();

    /**
     * Pops the last pushed menu status and restores it as the current one.
     */
    public void pop();

    /**
     * If you want to render corresponding text for the context menu, return it here.
     */
    String getTooltip();
}
