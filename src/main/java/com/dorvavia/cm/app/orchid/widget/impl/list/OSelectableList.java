package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;

/**
 * A OSelectableList allows users to select one or more of the items.
 */
public interface OSelectableList extends OList
{
    /**
     * This can hold several ids, since more than one item may be selected.
     */
    ContentId[] getSelectedContentIdList();
}
