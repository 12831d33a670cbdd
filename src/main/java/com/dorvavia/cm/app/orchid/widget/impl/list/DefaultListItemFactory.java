/*
 * Builds one row widget per content id for a paged content sequence. init creates the content
 * model that turns ids into content info and registers the action and resource info builders on
 * it. It must run before createItem, because cmModel is only set there. createItem wraps the
 * resolved info in an OContentListItem, or returns null when the model has no info for the id.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

public class DefaultListItemFactory implements OPagedContentSequence.ItemFactory {

    /**
     * Package-visible so the subclass in OInMemoryContentList can resolve ids through the same
     * model.
     */
    CMModel cmModel;

    public void init(OrchidContext oc) {
        this.cmModel = new CMModel();
        cmModel.init(oc);
        cmModel.addContentInfoBuilder(new ActionInfoBuilder());
        cmModel.addContentInfoBuilder(new ResourceInfoBuilder());
    }

    public OWidget createItem(OrchidContext oc, ContentId contentId) {
        ContentInfo contentInfo = cmModel.getContentInfo(contentId);
        if (contentInfo != null) {
            OContentListItem item = new OContentListItem();
            item.setContentInfo(contentInfo);
            return item;
        }
        return null;
    }

}
