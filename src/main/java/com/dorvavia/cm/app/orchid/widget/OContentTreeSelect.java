/*
 * Turns the navigator tree into a selection tree. initSelf removes the navigator's renderer helper
 * and toggles an entry's selection on tree events of type 2. It also registers an info builder
 * that marks entries "selectable" according to isSelectable. The selection is then read from, and
 * multi-selection configured on, the tree's ContentTreeModel.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.render.TreeRenderer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.util.Iterator;

/**
 * A widget displaying a selectable ContentTree.
 */
@PublicApi
public class OContentTreeSelect extends OContentTreeNavigator {

    public void initSelf(OrchidContext oc) throws OrchidException {
        // The parent has already built the tree once here, before the selectable builder below
        // exists.
        super.initSelf(oc);

        // this widget does not use the navigator's tree renderer helper.
        ((TreeRenderer) getTreeWidget().getRenderer(oc)).setRendererHelper(null);

        getTreeWidget().addTreeListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext, OrchidEvent event)
            throws OrchidException {
                TreeEvent e = (TreeEvent) event;

                // Only tree events of this type toggle selection; all other tree events are
                // ignored.
                if(e.getType() == 2) {
                    ContentTreeModel treeModel = (ContentTreeModel) getTreeWidget().getModel(orchidContext);
                    TreeEntry entry = treeModel.getEntry(e.getEntryId());
                    treeModel.toggleSelected(entry);
                }
            }
        });

        ContentTreeModel model = (ContentTreeModel) getTreeWidget().getModel(oc);

        // The builder is added after the parent's tree build, so the tree is initialized again
        // afterwards for entries to pick up the "selectable" property.
        model.addContentInfoBuilder(new ContentInfoBuilder() {
            public void fillContentInfo(ContentInfo contentData,
                    ContentId contentId, Policy policy, PolicyCMServer cmServer,
                    UserId userId, UIContext ui, OrchidContext oc) {
                if (isSelectable(contentId)) {
                    contentData.setProperty("selectable", "true");
                }
            }
        });

        // now that a content info builder is added, we can init the model.
        model.initTree(oc);
    }

    /**
     * Override hook consulted per entry while the tree is built; the default marks every content
     * as selectable.
     */
    public boolean isSelectable(ContentId contentId) {
        return true;
    }

    public ContentId getSelectedContentId() {
        // Relies on the model bound during initSelf, so call only after initialization.
        ContentTreeModel model = (ContentTreeModel) getTreeWidget().getModel();
        return model.getSelectedContentId();
    }

    public Iterator getSelectedContentIds() {
        ContentTreeModel model = (ContentTreeModel) getTreeWidget().getModel();
        return model.getSelectedContentIds();
    }

    /**
     * Applies directly to the bound model, so it too must follow initSelf.
     */
    public void setMultiSelectable(boolean multiSelectable) {
        ContentTreeModel model = (ContentTreeModel) getTreeWidget().getModel();
        model.setMultiSelectable(multiSelectable);
    }
}
