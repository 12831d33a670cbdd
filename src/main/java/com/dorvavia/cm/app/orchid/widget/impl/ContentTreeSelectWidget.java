package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.orchid.widget.OWidget;

import java.util.Iterator;

public interface ContentTreeSelectWidget extends OWidget {

    /* Is width and height in percent or pixels? */
    public void setFrameHeight(int frameHeight);

    /**
     * Width uses the unit picked by setIsWidthInPercent, and height uses the one picked by
     * setIsHeightInPercent.
     */
    public void setFrameWidth(int frameWidth);

    public void setIsHeightInPercent(boolean isHeightInPercent);
    
    public void setIsWidthInPercent(boolean isWidthInPercent);

    /**
     * Each selected path lists this root right after the selected id.
     */
    public void setRootId(ContentId rootId);

    public void setMaxSelections(int maxSelections);

    public void setDisplayContentFilter(ContentFilter filter);

    /**
     * Kept apart from the display filter, so what is shown and what can be picked are set
     * separately.
     */
    public void setSelectableContentFilter(ContentFilter filter);

    public void setHierarchyModel(HierarchyModel hierarchyModel);

    // content list with templates disallowed as inputs
    public void setDisallowedInputTemplates(ContentListRead tmpls);

    // [[selectedId, rootId, ..., immediateParentId], [selectedId, rootId, ..., immediateParentId]
    public void setSelectedContentIdsAndParents(ContentId[][] contentIdAndParents);

    // [[selectedId, rootId, ..., immediateParentId], [selectedId, rootId, ..., immediateParentId]
    public ContentId[][] getSelectedContentIdsAndParents();

    public Iterator getSelectedContentIds();

    // if containing a single id it is the selected content
    public ContentId getSelectedContentId(); 

    public void removeSelectedContentId(ContentId contentId);
}
