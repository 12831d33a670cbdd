/*
 * Builds list-item widgets for a paged content sequence from the ContentInfo that a shared CMModel
 * assembles. The constructor registers info builders on that model, and createItem looks up an
 * id's info and wraps it in an OContentListItem.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

public class DefaultListItemFactory implements OPagedContentSequence.ItemFactory
{
    private CMModel cmModel;

    public DefaultListItemFactory(CMModel cmModel)
    {
        this.cmModel = cmModel;

        // These builders are added to the passed model itself, so constructing this factory
        // changes that model.
        cmModel.addContentInfoBuilder(new ActionInfoBuilder());
        cmModel.addContentInfoBuilder(new ResourceInfoBuilder());
        cmModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
    }

    public OWidget createItem(OrchidContext oc, ContentId id)
    {
        ContentInfo info = cmModel.getContentInfo(id);

        // When the model has no info for the id, null is returned instead of an empty item, so
        // callers must handle a missing widget.
        if (info != null) {
            OContentListItem listItem = new OContentListItem();

            listItem.setContentInfo(info);
            
            return listItem;
        } else {
            return null;
        }
    }
}
