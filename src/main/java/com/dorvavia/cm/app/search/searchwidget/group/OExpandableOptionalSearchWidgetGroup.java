package com.dorvavia.cm.app.search.searchwidget.group;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An {@link OSearchWidgetGroup} that is optional and can be expanded. These
 * groups use an optional expandable search widget pane.
 */
@PublicApi
public class OExpandableOptionalSearchWidgetGroup extends OExpandableSearchWidgetGroup
{
    /**
     * This group is the same as the base group, but its pane is optional, so it adds queries only
     * when checked.
     */
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc, true);
    }
}
