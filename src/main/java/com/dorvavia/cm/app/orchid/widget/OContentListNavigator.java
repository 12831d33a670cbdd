/*
 * Shows a content list through an OContentListTable child whose ContentListListModel enriches
 * entries with action, resource and localization info. initSelf creates the table and model and
 * must run before list or localRender. list swaps the model's content list and has the table
 * refresh, and rendering is left entirely to the table.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.orchid.model.impl.ContentListListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListTable;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OContentListNavigator extends OWidgetBase
{
    private OContentListTable contentList;
    private ContentListListModel listModel = null;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        contentList = new OContentListTable();
        addAndInitChild(oc, contentList);

        listModel = new ContentListListModel();

        listModel.addContentInfoBuilder(new ActionInfoBuilder());
        listModel.addContentInfoBuilder(new ResourceInfoBuilder());
        listModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        listModel.init(oc);

        contentList.setListModel(listModel);
    }

    /**
     * The parameter hides the field of the same name, so the table is reached through
     * this.contentList.
     */
    public void list(OrchidContext oc, ContentList contentList)
    {
        listModel.setInternalContentList(contentList);
        this.contentList.updateList(oc);
    }

    public void localRender(OrchidContext oc)
        throws java.io.IOException, OrchidException
    {
        contentList.render(oc);
    }
}
