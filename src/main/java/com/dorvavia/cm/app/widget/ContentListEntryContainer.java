package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.orchid.widget.ContentListEntryButtons;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Container interface that contains entries in an {@link OContentList}.
 */
@PublicApi
public interface ContentListEntryContainer {

	/**
	 * Get the number of entries in the container.
	 */
    public int getNumberOfEntries();
    
    /**
     * Get the top policy entry
     */
    public Policy getPolicy();
    
    /**
     * Get the content list.
     */
    public ContentList getContentList();
    
    /**
     * Get the content entry buttons for the content list entry widget
     * 
     * @param widget the content list entry widget
     *
     */
    public ContentListEntryButtons getContentListEntryButtons(ContentListEntryWidget widget);
    
    /**
     * Should the move button be added?
     * 
     * Note: Only applies if not read only.
     */
    public boolean showMoveButtons();
    
    /**
     * Should action buttons(buttons like add and delete) be shown?
     * 
     * Note: Only applies if not read only.
     */
    public boolean showActionButtons();
 
    /**
     * Should action buttons(buttons like add and delete) be shown in view mode? Notice
     * that this only applies if the aspectName is set to the proper mode widget,
     * for example, the 'display' mode aspect.
     */
    public boolean showActionButtonsInViewMode();
    
    /**
     * Should a popup menu be shown?
     */
    public boolean showPopupMenu();
    
    /**
     * Should the copy button be shown.
     */
    public boolean showCopyButton();
    
    /**
     * Should the checkbox be shown?
     */
    public boolean showCheckbox();
    
    /**
     * Move an entry in the list
     * 
     * @param fromIndex the from index(zero based)
     * @param toIndex the to index(zero based)
     */
    public void moveEntry(int fromIndex, int toIndex);
    
	/**
	 * Adds an entry to the list.
	 *
	 * @param cr the new element content reference
	 * @param toIndex the index
	 */
    public void addEntry(ContentReference cr, int toIndex);

    
	/**
	 * Sets or replaces an entry to the list.
	 *
	 * @param cr the new element content reference
	 * @param toIndex the index
	 */
    public void setEntry(ContentReference cr, int toIndex);

    /**
     * Removes an entry from the list
     */
    public void removeEntry(int index);
}
