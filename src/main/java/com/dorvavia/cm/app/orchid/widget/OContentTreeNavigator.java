/*
 * Shows a content tree with a refresh button. initSelf attaches the OTree to this widget's
 * ContentTreeModel and replaces any earlier hierarchy model with a default one from the tree
 * model's CM model. It then calls resetModel to build the tree from that hierarchy and rootId.
 * createModel supplies a ContentTreeModel carrying action, resource and localization info
 * builders. The refresh button reloads the existing tree through refreshModel. setRootId and
 * setHierarchyModel only take effect on the next resetModel.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.render.impl.ContentTreeNavRendererHelper;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.render.TreeRenderer;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ResourceBundle;

@PublicApi
public class OContentTreeNavigator extends OExtendedWidgetBase {

    private OTree treeWidget;
    private OSubmitButton refreshLink;
    private HierarchyModel hierarchyModel;
    /**
     * Defaults to the system root; a null root makes both refreshModel and resetModel do nothing.
     */
    private ContentId rootId = SystemIds.ROOT;

    public OContentTreeNavigator() {
        // Created in the constructor, so getTreeWidget is non-null even before initSelf.
        treeWidget = new OTree();
    }

    public void initSelf(OrchidContext oc) throws OrchidException {
        addAndInitChild(oc, treeWidget);

        ContentTreeModel treeModel = (ContentTreeModel) getModel(oc);
        treeWidget.setModel(treeModel);

        ((TreeRenderer) treeWidget.getRenderer(oc))
                .setRendererHelper(new ContentTreeNavRendererHelper());

        ResourceBundle messageBundle = oc.getMessageBundle();

        /*
         * Refresh the tree
         */
        this.refreshLink = new OSubmitButton();

        String label = LocaleUtil.format("cm.action.RefreshTree",
                messageBundle);
        OImage refreshImage = new OImage();
        refreshImage.setSrc(oc.getPathHandler().getImageDirPath()
                + "/icons/refresh.png");
        refreshImage.setStylesheetClass("centered");
        OTextOutput textOutput = new OTextOutput();
        textOutput.setText(label);

        addAndInitChild(oc, this.refreshLink);
        this.refreshLink.addAndInitChild(oc, refreshImage);
        this.refreshLink.addAndInitChild(oc, textOutput);
        addAndInitChild(oc, this.refreshLink);

        this.refreshLink.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext,
                    OrchidEvent e) {
                refreshModel(orchidContext);
            }
        });

        // Overwrites any hierarchy model set before initSelf, so a custom one must be set
        // afterwards and followed by resetModel.
        setHierarchyModel(treeModel.getCMModel()
                .createDefaultHierarchyModel());

        // Runs after the hierarchy model is set just above; without it, resetModel would skip the
        // tree build.
        resetModel(oc);
    }

    public OrchidModel createModel() {
        ContentTreeModel treeModel = new ContentTreeModel();
        treeModel.addContentInfoBuilder(new ActionInfoBuilder());
        treeModel.addContentInfoBuilder(new ResourceInfoBuilder());
        treeModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        return treeModel;
    }

    /**
     * Reloads the current tree without re-initializing the hierarchy or root; skipped when either
     * is null.
     */
    public void refreshModel(OrchidContext oc) {
        if (hierarchyModel != null && rootId != null) {
            ContentTreeModel treeModel = (ContentTreeModel) getModel(oc);
            treeModel.refreshTree();
        }
    }

    /**
     * The hierarchy is initialized and installed along with the root before initTree, which builds
     * the tree from them. The tree widget is rebound to the model so it renders the rebuilt tree.
     */
    public void resetModel(OrchidContext oc) {
        if (hierarchyModel != null && rootId != null) {
            ContentTreeModel treeModel = (ContentTreeModel) getModel(oc);
            hierarchyModel.init();
            treeModel.setHierarchyModel(hierarchyModel);
            treeModel.setRootId(rootId);
            treeWidget.setModel(treeModel);
            treeModel.initTree(oc);
        }
    }

    public void setRootId(ContentId rootId) {
        this.rootId = rootId;
    }

    public ContentId getRootId() {
        return rootId;
    }

    public void setHierarchyModel(HierarchyModel hierarchyModel) {
        this.hierarchyModel = hierarchyModel;
    }

    public OTree getTreeWidget() {
        return treeWidget;
    }

    public HierarchyModel getHierarchyModel() {
        return hierarchyModel;
    }

    /**
     * Only the tree and the refresh button are rendered.
     */
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        treeWidget.render(oc);
        refreshLink.render(oc);
    }
}
