/*
 * A list entry that carries a ContentInfo alongside its display name and id. The id it reports and
 * its selectable flag are both read from that ContentInfo rather than from the entry itself.
 * Selectability is stored as the string property "selectable".
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.model.ListEntry;

/**
 * Extension of <code>ListEntry</code> that holds a <code>ContentInfo</code>
 */
public class ContentListEntry extends ListEntry
{
    private ContentInfo contentInfo;
    
    public ContentListEntry(ContentInfo contentInfo, 
                            String name,
                            String id)
    {
        super(name, id);
        this.contentInfo = contentInfo;
    }
    
    /**
     * Builds a ContentInfo holding only the id and the given name, for callers that have no filled
     * ContentInfo.
     */
    public ContentListEntry(ContentId contentId, String name, String id)
    {
        super(name, id);
        contentInfo = new ContentInfo(contentId);
        contentInfo.setName(name);
    }
    
    /**
     * Gets the <code>ContentId</code> of the underlying <code>ContentInfo</code>
     */
    public ContentId getId()
    {
        return contentInfo.getId();
    }
    
    /**
     * Gets the <code>ContentInfo</code>
     */
    public ContentInfo getContentInfo()
    {
        return contentInfo;
    }
    
    /**
     * Sets the <code>ContentInfo</code>
     */
    public void setContentInfo(ContentInfo contentInfo)
    {
        this.contentInfo = contentInfo;
    }
    
    /**
     * Returns true if this list entry is currently selectable.
     */
    public boolean isSelectable()
    {
        // A missing property gives null, so the entry reads as not selectable unless the property
        // is exactly "true".
        String s = contentInfo.getProperty("selectable");
        return "true".equals(s);
    }
    
    public void setSelectable(boolean selectable)
    {
        contentInfo.setProperty("selectable", "" + selectable);
    }
}
