package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This interface gives access to the policy widget
 * that is associated with a list item.
 */
@PublicApi
public interface ListItemHolder
{
    public OPolicyWidget getListItemWidget();
}
