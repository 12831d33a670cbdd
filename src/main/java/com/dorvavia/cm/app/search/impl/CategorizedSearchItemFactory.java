/*
 * Wraps another list item factory and, after it builds each search result item, switches the copy
 * controls on or off on that item. Two flags set at construction decide the settings, and only the
 * two known list item widget types are touched. Any other item, including null, is passed back as
 * the delegate made it.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.search.widget.OSimpleSearchListItem;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

/**
 * This class is a proxy for a list item factory that can set option properties
 * on the list items created.
 * 
 */
public class CategorizedSearchItemFactory implements
        OPagedContentSequence.ItemFactory {
    /**
     * Factory that builds every item; this class adds nothing but the copy settings, so items come
     * from this delegate alone.
     */
    private OPagedContentSequence.ItemFactory delegate;
    private boolean displayCopyAllButton;
    private boolean displayCopyButtons;

    public CategorizedSearchItemFactory(OPagedContentSequence.ItemFactory delegate,
            boolean displayCopyAllButton, boolean displayCopyButtons) {
        this.delegate = delegate;
        this.displayCopyAllButton = displayCopyAllButton;
        this.displayCopyButtons = displayCopyButtons;
    }

    public OWidget createItem(OrchidContext oc, ContentId contentId) {

        OWidget item = delegate.createItem(oc, contentId);

        // The two type checks are separate rather than else-if, so an item that is of both types
        // gets both sets of settings.
        if (item instanceof OContentListItem) {
            OContentListItem contentListItem = (OContentListItem) item;
            // The copy-all flag drives the checkbox, since the checkboxes select items for the
            // copy-all action.
            contentListItem.setCheckboxEnabled(displayCopyAllButton);
            contentListItem.setShowCopyButton(displayCopyButtons);
        }

        if (item instanceof OSimpleSearchListItem) {
            OSimpleSearchListItem contentListItem = (OSimpleSearchListItem) item;
            contentListItem.setShowCopyButton(displayCopyButtons);
        }

        return item;
    }
}
