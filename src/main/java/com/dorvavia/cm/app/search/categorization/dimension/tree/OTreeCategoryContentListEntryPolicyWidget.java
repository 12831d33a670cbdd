package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.widget.ODefaultContentListEntryPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

/**
 * Entry widget for tree categories in a content list.
 */
public class OTreeCategoryContentListEntryPolicyWidget extends
        ODefaultContentListEntryPolicyWidget {

    @Override
    protected void renderContentTools(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        // We, yet, do not allow the user to select a tree to be shown in the
        // content list.
    }

    /**
     * Exposes the id of the wrapped policy.
     */
    public ContentId getContentId() {
        return contentPolicy.getContentId();
    }
}
