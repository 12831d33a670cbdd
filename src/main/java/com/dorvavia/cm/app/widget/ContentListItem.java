package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * ContentListItem is the interface used by net widgets that should display items in a 
 * content list.
 */
@PublicApi
public interface ContentListItem {
    
    /**
     * Sets the {@link ContentReference}.
     *  
     * @param contentReference this can be a null reference
     */
    public void setContentReference(ContentReference contentReference);

    /**
     * Set the content list this element belongs to. Some items may not need this, like a widget 
     * that is only used in search results. The method will do nothing in that case.  
     * @param list
     */
    public void setContentList(ContentList list);
    
    /**
     * This way to set the content to show allows other entities to handle locking
     * and prevents the item from doing that, for instance in search results.
     * 
     * This method is tricky to handle for implementors. It is recommended to implement
     * ByContentListItemAdapter and use the common implementation rather than implementing
     * this method directly.
     * 
     * @param content
     */
    public void setContentListContent(Content content);
    
    /**
     * Defines what the current index of this item is. This value should be used by the
     * implementation when more context(the surrouding list) is needed.  
     * @param index
     */
    public void setIndex(int index);
    
    /**
     * ContentList will check for this return value and suppress decorations, like arrow
     * buttons.
     * 
     * The returning of false would only be used if the implementation of the widget does 
     * the decorations itself and thus would have the promise not to do anything in this case.
     * 
     * @return true Widget implementation promises to not produce weird html when it has self
     * produced decorations. 
     */
    public boolean suppressDecoration();
}
