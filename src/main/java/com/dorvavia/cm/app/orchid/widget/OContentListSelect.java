/*
 * Shows a content list in an OContentListTable and exposes the ids the user selected in it.
 * initSelf builds the table with a Helper configurator and a list model without extra info
 * builders, so it must run before any other call. list replaces the model's content list and
 * refreshes the table, and rendering is left to the table. Helper reads the checkbox and popup
 * menu flags at each configure call instead of copying them, so a flag change affects items
 * configured after it.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentListListModel;
import com.dorvavia.cm.app.orchid.widget.impl.ContentListItemConfigurator;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListTable;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OContentListSelect extends OWidgetBase
{
    private OContentListTable contentList;
    private ContentListListModel listModel = null;
    /**
     * By default items show a checkbox and no popup menu.
     */
    private boolean showCheckBox = true;
    private boolean showPopupMenu = false;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        contentList =
            new OContentListTable(new Helper());
        addAndInitChild(oc, contentList);

        listModel = new ContentListListModel();
        listModel.init(oc);

        contentList.setListModel(listModel);
    }

    public void setShowCheckbox(boolean showCheckbox)
    {
        this.showCheckBox = showCheckbox;
    }

    public boolean shouldShowCheckBox()
    {
        return showCheckBox;
    }

    public void setShowPopupMenu(boolean showPopupMenu)
    {
        this.showPopupMenu = showPopupMenu;
    }

    public boolean shouldShowPopupMenu()
    {
        return showPopupMenu;
    }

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

    /**
     * Delegates to the table, so it reports whatever that table tracks as selected for its current
     * list.
     */
    public ContentId[] getSelectedContentIds()
    {
        return contentList.getSelectedContentIds();
    }

    /**
     * Configures each list item according to the current options of this widget.
     */
    class Helper implements ContentListItemConfigurator
    {
        public void configure(OrchidContext oc, OContentListItem item) throws CMException
        {
            item.setShowCheckbox(showCheckBox);
            item.setShowMenu(showPopupMenu);
        }
        
    }
}
