/*
 * Keeps menu items in a list. The add methods append to the end, and view and edit items are
 * labelled with the model's "name" attribute. push records the current item count and pop cuts the
 * list back to the last recorded count, so nested push/pop pairs undo their additions in last-in,
 * first-out order. The tooltip starts out empty.
 */
package com.dorvavia.siteengine.preview.contextmenu;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.siteengine.dispatcher.SiteEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextMenuImpl implements ContextMenu {

    private Logger logger = LogUtil.getLog(ContextMenuImpl.class);

    private String tooltip;

    private List<ContextMenuItem> items;

    /**
     * Stack of item counts saved by push. Calling pop without a matching push makes remove(-1)
     * throw IndexOutOfBoundsException.
     */
    private List<Integer> pushedIndices = new ArrayList<>();

    public ContextMenuImpl() {
        this.tooltip = "";
        this.items = new ArrayList<>();
    }

    /**
     * Gets the model through the SiteEngine application's model domain. It falls back to
     * contentId.toString() when the model is null, has no name, or the lookup throws CMException.
     */
    private String getModelName(ContentId contentId) {
        String modelName = null;

        PolicyModelDomain modelDomain = (PolicyModelDomain)SiteEngine.getApplication().getModelDomain();
        try {
            Model model = modelDomain.getModel(contentId);

            if (model != null) {
                modelName = (String)model.getAttribute("name");
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get model for " + contentId, e);
        }

        if (modelName == null) {
            modelName = contentId.toString();
        }

        return modelName;
    }

    public void addEditItem(ContentId contentId) {
        String modelName = getModelName(contentId);
        // The label is "Edit " followed by the model name or the id string.
        ContextMenuItem editItem = ContextItemFactory.createEditItem("Edit " + modelName, contentId);

        addItem(editItem);
    }

    public void addLinkItem(String name, String url) {
        ContextMenuItem contextMenuItem = new ContextMenuItem(name, url);

        addItem(contextMenuItem);
    }

    public void addItem(ContextMenuItem contextMenuItem) {
        items.add(contextMenuItem);
    }

    public void addViewItem(ContentId contentId) {
        String modelName = getModelName(contentId);
        ContextMenuItem viewItem = ContextItemFactory.createViewItem("View " + modelName, contentId);

        addItem(viewItem);
    }

    @Override
    public List<ContextMenuItem> getItems() {
        // Returns the list itself, not a copy, so changes made by the caller show up in the menu
        // and in push/pop.
        return items;
    }

    @Override
    public void push() {
        pushedIndices.add(items.size());
    }

    @Override
    public void pop() {
        // For example, with 2 items, push records 2; after 3 more are added the size is 5, and pop
        // removes from the end until 2 remain.
        int currentIndex = pushedIndices.remove(pushedIndices.size()  - 1);

        while (items.size() > currentIndex) {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
