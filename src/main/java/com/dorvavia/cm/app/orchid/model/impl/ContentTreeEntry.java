/*
 * A tree node that keeps its content id, icons and selectable flag inside an attached ContentInfo
 * rather than in fields of its own. Icon path, icon source and selectability are read from
 * ContentInfo properties, so replacing the ContentInfo with setContentInfo changes all of them at
 * once. The persistent id is the content id string, not the tree-assigned entry id.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.model.TreeEntry;

/**
 * An extension of TreeEntry with an attached ContentInfo.
 * Use setContentInfo() to attach a ContentInfo
 */
public class ContentTreeEntry extends TreeEntry
{
    private ContentInfo contentInfo;

    public ContentTreeEntry(ContentInfo contentInfo, 
                            String name, String id, 
                            TreeEntry parent, TreeEntry[] entries)
    {
        super(name, id, parent, entries);
        this.contentInfo = contentInfo;
    }

    /**
     * Creates a ContentTreeEntry. Note that in contrast to
     * the other constructor, the ContentInfo in this entry will 
     * only contain the content id.
     */
    public ContentTreeEntry(ContentId contentId, 
                            String name, String id, 
                            TreeEntry parent, TreeEntry[] entries)
    {
        super(name, id, parent, entries);
        // This ContentInfo holds only the id and the display name, so it has no icon properties
        // and getIconPath falls back to the superclass.
        contentInfo = new ContentInfo(contentId);
        contentInfo.setName(name);
    }

    public ContentId getId() {
        return contentInfo.getId();
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }
    
    public String getExpandedIconPath() {
        return getIconPath();
    }

    public String getIconPath() {
        // A per-content iconPath property overrides the inherited icon; getExpandedIconPath
        // returns the same value, so expanded and collapsed nodes look alike.
        String s = contentInfo.getProperty("iconPath");
        if (s == null) {
            s = super.getIconPath();
        }

        return s;
    }

    public String getIconSrc() {
        return contentInfo.getProperty("iconSrc");
    }
    
    public boolean isSelectable() {
        String s = contentInfo.getProperty("selectable");
        // Only the exact string "true" counts, so a missing property makes the entry unselectable
        // until setSelectable(true) stores "true".
        return "true".equals(s);
    }
    
    public void setSelectable(boolean selectable) {
        contentInfo.setProperty("selectable", ""+selectable);
    }

    public String getPersistentId() {
        return getId().getContentIdString();
    }
}
