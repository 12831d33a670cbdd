/*
 * Department picker widget. initSelf picks the tree root: the user's home department, or
 * SystemIds.ROOT when that lookup throws CMException or returns null. It then registers an inner
 * form page holding an OTree as its own frame with the state manager and points an OIFrame at that
 * frame's URL. A ContentTreeModel, backed by the hierarchy model, feeds the tree, and a builder
 * marks entries selectable. The root and hierarchy model must be set before initSelf, and the
 * selection accessors and addSelectEventListener need initSelf to have run, since they go through
 * departmentFrame.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.model.DepartmentHierarchyModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.ODorvaviaTemplateFormPage;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.SessionUtil;
import com.dorvavia.orchid.session.impl.StateManager;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Widget that lets the user select a department from a department tree
 * rendered in an iframe.
 */
public class ODepartmentExplorer extends OWidgetBase
{
    private static String CLASS = ODepartmentExplorer.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private ODepartmentFrameWidget departmentFrame;
    private ContentId rootDepartmentId;
    private ContentFilter departmentFilter;

    private OIFrame departmentIFrame;

    private int width = 100;
    private boolean widthRelative = true;
    private int height = 150;
    private boolean heightRelative = false;
    private HierarchyModel hierarchyModel;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // Only resolve a root here when setRootDepartment has not already supplied one.
        if (rootDepartmentId == null) {
            try {
                rootDepartmentId = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
            }            
            catch (CMException e) {                
                rootDepartmentId = SystemIds.ROOT;
            }
            
            // getHomeDepartmentId can also succeed with null, so the fallback is needed on this
            // path too.
            if (rootDepartmentId == null) {
                rootDepartmentId = SystemIds.ROOT;
            }
        }

        OrchidFinderBase orchidFinder = (OrchidFinderBase) ((OrchidContextImpl) oc).getOrchidFinder();
        StateManager stateManager = orchidFinder.getStateManager();

        departmentFrame = new ODepartmentFrameWidget();

        FrameStateImpl treeFrameState = stateManager.makeFrame(oc, "treeFrame" + getCompoundId(),
                departmentFrame);

        departmentIFrame = new OIFrame();

        String treeUrl = SessionUtil.getOpenFrameStateURL(oc, treeFrameState.getWindowState(),
                treeFrameState);
        departmentIFrame.setSrc(treeUrl);
        departmentIFrame.setName("treeFrame" + getCompoundId());
        // The iframe itself is fixed at 200 pixels high and full container width; the width and
        // height fields size only the outer div written in localRender.
        departmentIFrame.setHeight(200, false);
        departmentIFrame.setWidth(100, true);
        departmentIFrame.setStylesheetClass("navIFrame");
        departmentIFrame.setFrameBorder(false);

        ContentTreeModel model = new ContentTreeModel();

        // A model passed through setHirerachyModel is kept, but init is still called on it below.
        if (hierarchyModel == null) {
            hierarchyModel = new DepartmentHierarchyModel();
        }

        hierarchyModel.init();
        model.setHierarchyModel(hierarchyModel);

        model.setRootId(rootDepartmentId);
        model.setMultiSelectable(false);

        model.addContentInfoBuilder(new ContentInfoBuilder() {
            public void fillContentInfo(ContentInfo contentData, ContentId contentId, Policy policy,
                    PolicyCMServer cmServer, UserId userId, UIContext ui, OrchidContext oc)
            {
                // check if selectable
                ContentRead content = policy.getContent();

                // departmentFilter is read on each call rather than captured here, so a later
                // setSelectableDepartmentFilter affects entries built afterwards; rejected content
                // simply gets no "selectable" property.
                if (departmentFilter != null) {
                    if (departmentFilter.accept(content)) {
                        contentData.setProperty("selectable", "true");
                    }
                } else {
                    contentData.setProperty("selectable", "true");
                }
            }
        });

        // The model is initialised and its tree built before being attached, so the tree already
        // has entries when the listener below is added.
        model.init(oc);
        model.initTree(oc);

        departmentFrame.getNavigationTree().setModel(model);
        departmentFrame.getNavigationTree().addTreeListener(new SelectDepartmentListener());

        addAndInitChild(oc, departmentIFrame);
    }

    public void setHirerachyModel(HierarchyModel hierarchyModel)
    {
        this.hierarchyModel = hierarchyModel;
    }

    public void addSelectEventListener(WidgetEventListener l)
    {
        // departmentFrame exists only after initSelf, so listeners cannot be registered before
        // then.
        this.departmentFrame.getNavigationTree().addTreeListener(l);
    }

    public ContentId getSelectedDepartmentId()
    {
        // The cast relies on the ContentTreeModel installed in initSelf.
        ContentTreeModel departmentModel = (ContentTreeModel) departmentFrame.getNavigationTree().getModel();

        return departmentModel.getSelectedContentId();
    }

    public void setSelectedDepartmentId(ContentId id)
    {
        ContentTreeModel departmentModel = (ContentTreeModel) departmentFrame.getNavigationTree().getModel();
        departmentModel.setSelectedContentId(id);
    }

    public void setRootDepartment(ContentId id)
    {
        rootDepartmentId = id;
    }

    public void setSelectableDepartmentFilter(ContentFilter filter)
    {
        departmentFilter = filter;
    }

    /**
     * Negative values become 0, and relative values are capped at 100, e.g. setWidth(150, true)
     * stores 100 while setWidth(150, false) stores 150.
     */
    public void setWidth(int width, boolean relative)
    {
        if (width < 0) {
            this.width = 0;
        } else {

            if (relative && width > 100) {
                this.width = 100;
            } else {
                this.width = width;
            }
        }

        this.widthRelative = relative;
    }

    public int getWidth()
    {
        return this.width;
    }

    public boolean isWidthRelative()
    {
        return widthRelative;
    }

    public void setHeight(int height, boolean relative)
    {
        // Same clamping as setWidth: setHeight(-5, false) stores 0 and setHeight(120, true) stores
        // 100.
        if (height < 0) {
            this.height = 0;
        } else {

            if (relative && height > 100) {
                this.height = 100;
            } else {
                this.height = height;
            }
        }

        this.heightRelative = relative;
    }

    public int getHeight()
    {
        return this.height;
    }

    public boolean isHeightRelative()
    {
        return this.heightRelative;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        String size = "";
        // With the defaults (width 100 relative, height 150 absolute) this yields "width: 100%;
        // height: 150; ", and absolute values get no unit appended.
        size += "width: " + width + (widthRelative ? "%" : "") + "; ";
        size += "height: " + height + (heightRelative ? "%" : "") + "; ";

        device.println("<div class='contentExplorer' style='" + size + "'>");

        // The label is looked up by key in the localisation resources.
        device.printLocalized("cm.label.SelectDepartment");

        device.println("<div>");

        // The iframe only carries the URL of the tree frame; the tree itself is rendered by that
        // separate frame request.
        departmentIFrame.render(oc);

        device.println("</div>");

        device.println("</div>");
    }

    /**
     * Form page rendered inside the iframe; it holds the department tree and returns it as the
     * page content.
     */
    private class ODepartmentFrameWidget extends ODorvaviaTemplateFormPage
    {
        private OTree tree;

        public ODepartmentFrameWidget()
        {
            // The tree is created in the constructor so initSelf of the outer widget can set its
            // model before this page is initialised.
            tree = new OTree();
        }

        public void initSelf(OrchidContext oc) throws OrchidException
        {
            // initTemplate sets up the page template, which asks createPageContent for the tree.
            initTemplate(oc);
        }

        public OTree getNavigationTree()
        {
            return tree;
        }

        @Override
        public OWidget createPageContent(OrchidContext oc)
        {
            return tree;
        }

    }

    /**
     * Turns a tree click into a selection in the tree's own model.
     */
    private class SelectDepartmentListener implements WidgetEventListener
    {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
        {
            TreeEvent treeEvent = (TreeEvent) oe;

            // event type 2: an entry was selected in the tree
            if (treeEvent.getType() == 2) {
                // The entry is looked up in the model of the widget that fired the event, not in a
                // stored reference.
                String entryId = treeEvent.getEntryId();

                OTree tree = (OTree) treeEvent.getWidget();
                TreeModel treeModel = (TreeModel) tree.getModel(oc);

                // The cast assumes entries come from the ContentTreeModel set up in initSelf.
                ContentTreeEntry selectedEntry = (ContentTreeEntry) treeModel.getEntry(entryId);

                // Selection is recorded in the model, which getSelectedDepartmentId later reads.
                treeModel.select(selectedEntry);
            }
        }
    };

}
