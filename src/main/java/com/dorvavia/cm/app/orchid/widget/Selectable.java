package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A selectable widget interface for list pages to be able to determine
 * which elements are selected or not.
 *
 */
@PublicApi
public interface Selectable
{
    /**
     * Checks if the widget is selected.
     * @return boolean Tells if the widget is selected or not.
     */
    public boolean isSelected();

    /**
     * Returns a content id if available, typically to the content
     * the widget represents.
     * @return ContentId Returns the id or null if there is not one.
     */
    public ContentId getContentId();

    /**
     * Method to set if the widget is to be selected or not.
     * @param isSelected The value to set for selection state.
     */
    public void setSelected(boolean isSelected);

    /**
     * Method to set if the widget is selectable or not.
     * @param isSelectable Tells if the widget is selectable or not.
     */
    public void setSelectable(boolean isSelectable);
}
