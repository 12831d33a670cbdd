/*
 * Offers a choice of sites: initSelf builds an OContentSelect fed by a SiteContentListModel
 * initialized from the context, adds it as a child and then fills it with updateSelect.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.SiteContentListModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

public class OSiteSelect
    extends OWidgetBase
{
    protected OContentSelect siteSelector;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        siteSelector = new OContentSelect();

        SiteContentListModel listModel = new SiteContentListModel();
        listModel.init(oc);

        siteSelector.setListModel(listModel);

        addAndInitChild(oc, siteSelector);

        siteSelector.updateSelect(oc);

    }

    public OContentSelect getContentSelect()
    {
        return siteSelector;
    }
}
