package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.model.impl.ListHierarchyModel;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.ListModel;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.user.server.UserId;

/**
 * A widget showing an explorer with a department tree and a content list. When
 * a department is selected, that department's contents are listed.
 */
public class OContentExplorer extends OExplorerBase {

    /**
     * Model that the department tree widget is tied to.
     */
    private HierarchyModel hierarchyModel;

    /**
     * Department that the department tree should have as root folder.
     */
    private ContentId rootId;

    /**
     * Applied only once, inside createAndInitTreeModel, so it must be set before initSelf runs.
     * Setting it later has no effect on the tree.
     */
    private ContentIdFilter treeAcceptFilter;

    /**
     * Read each time tree entry info is filled, so it can be changed after init. A null value
     * makes every entry selectable.
     */
    private ContentIdFilter treeSelectableFilter;

    /**
     * Read each time list entry info is filled, so it can be changed after init. A null value
     * makes every entry selectable.
     */
    private ContentIdFilter listSelectableFilter;

    
    /**
     * The frames must exist before the models are attached. The tree model is created first
     * because it initialises the shared hierarchy model.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        initFrames(oc);

        setTreeLabel("cm.label.SelectDepartment");
        setListLabel("cm.label.SelectContentFromThisDepartment");

        treeFrame.getNavigationTree().setModel(createAndInitTreeModel(oc));
        treeFrame.getNavigationTree().addTreeListener(createTreeListener());
        
        listFrame.getList().setModel(createAndInitListModel(oc));
    }

    /**
     * Create and initialize the department tree widget's model. Override this to
     * provide tree model of another type.
     */
    public TreeModel createAndInitTreeModel(OrchidContext oc) throws OrchidException {
        setTreeLabel("cm.label.SelectDepartment");
        setListLabel("cm.label.SelectContentFromThisDepartment");

        ContentTreeModel contentTreeModel = new ContentTreeModel();
        HierarchyModel hm = getHierarchyModel();
        // The hierarchy model must be set before init, because a null value fails here. The list
        // model reuses this same instance without calling init on it again.
        hm.init();
        contentTreeModel.setHierarchyModel(hm);
        contentTreeModel.setRootId(getRootId());
        contentTreeModel.setMultiSelectable(false);
        
        contentTreeModel.addContentInfoBuilder(new ContentInfoBuilder() { 
            public void fillContentInfo(ContentInfo contentData, 
                ContentId contentId, Policy policy, 
                PolicyCMServer cmServer, UserId userId, UIContext ui,
                OrchidContext oc) {

                // Entries start out selectable. When the filter rejects an id, the "selectable"
                // property is left unset rather than set to "false".
                boolean selectable = true;
                
                if (treeSelectableFilter != null) {
                    selectable = treeSelectableFilter.accept(contentId);
                }
                
                if (selectable) {
                    contentData.setProperty("selectable", "true");
                }
            }
        });
        
        contentTreeModel.addContentIdFilter(getTreeAcceptFilter());

        contentTreeModel.init(oc);
        contentTreeModel.initTree(oc);

        return contentTreeModel;
    }
    
    public void setTreeAcceptFilter(ContentIdFilter contentFilter) {
        this.treeAcceptFilter = contentFilter;
    }
    
    public ContentIdFilter getTreeAcceptFilter() {
        return treeAcceptFilter;
    }

    public void setTreeSelectableFilter(ContentIdFilter contentFilter) {
        this.treeSelectableFilter = contentFilter;
    }
    
    public ContentIdFilter getTreeSelectableFilter() {
        return treeSelectableFilter;
    }

    public void setListSelectableFilter(ContentIdFilter contentFilter) {
        this.listSelectableFilter = contentFilter;
    }
    
    public ContentIdFilter getListSelectableFilter() {
        return listSelectableFilter;
    }

    /**
     * Create and initialize the content list widget's model. Override this to
     * provide list model of another type.
     */
    protected ListModel createAndInitListModel(OrchidContext oc) {
        ListHierarchyModel contentListModel = new ListHierarchyModel();
        contentListModel.setHierarchyModel(getHierarchyModel());
        // The list starts by showing the contents of the tree's root department.
        contentListModel.setHomeId(getRootId());
        
        contentListModel.addContentInfoBuilder(new ContentInfoBuilder() { 
            public void fillContentInfo(ContentInfo contentData, 
                ContentId contentId, Policy policy, 
                PolicyCMServer cmServer, UserId userId, UIContext ui,
                OrchidContext oc) {

                boolean selectable = true;
                
                if (listSelectableFilter != null) {
                    selectable = listSelectableFilter.accept(contentId);
                }
                
                if (selectable) {
                    contentData.setProperty("selectable", "true");
                }
            }
        });
        
        contentListModel.init(oc);               

        return contentListModel;
    }

    /**
     * Creates a tree listener that handles when department is selected and
     * updates the list widget. Override this to do another behavior on selection
     * in the tree.
     */
    protected WidgetEventListener createTreeListener() {
        return new SelectTreeListener();

    }

    /**
     * Set the content id of the department tree's root.
     */
    public void setRootId(ContentId rootId) {
        this.rootId = rootId;
    }

    /**
     * Get the content id of the department tree's root.
     */
    public ContentId getRootId() {
        return rootId;
    }

    /**
     * Set the hierarchy model that the department tree widget is tied to. Can be
     * used if the explorer should use the hierarchy model for other purposes than
     * just the department tree.
     */
    public void setHierarchyModel(HierarchyModel hierarchyModel) {
        this.hierarchyModel = hierarchyModel;
    }

    /**
     * Get the hierarchy model that the department tree widget is tied to. Can be
     * used if the explorer should use the hierarchy model for other purposes than
     * just the department tree.
     */
    public HierarchyModel getHierarchyModel() {
        return hierarchyModel;
    }

    /**
     * Add a select event listener to the content selector. Called whenever an
     * item is selected in the list.
     */
    public void addSelectEventListener(WidgetEventListener listener) {
        listFrame.getList().addSelectEventListener(listener);
    }

    /**
     * Retrieves the id of the department whose contents are listed.
     * 
     * @return The id of the selected department.
     */
    public ContentId getSelectedDepartment() {

        // This cast, and the ones in the selection accessors, assume createAndInitListModel
        // returns a ListHierarchyModel. An override that returns another type will throw a
        // ClassCastException here.
        ListHierarchyModel contentListModel = (ListHierarchyModel) listFrame
                .getList().getModel();
        return contentListModel.getHomeId();
    }
    
    /**
     * Keeps the tree selection and the listed department in step. Unlike the tree listener, this
     * does not call updateListFrame.
     */
    public void setSelectedDepartmentId(ContentId id) {
        // This assumes createAndInitTreeModel returned a ContentTreeModel.
        ContentTreeModel treeModel = (ContentTreeModel) treeFrame.getNavigationTree().getModel();
        // Select this in the tree.
        treeModel.setSelectedContentId(id);

        ListHierarchyModel contentListModel = (ListHierarchyModel) listFrame.getList().getModel();
        contentListModel.setHomeId(id);
        
    }

    /**
     * Retrieves the id of the content that has been selected by the user.
     * 
     * @return id of the selected content.
     */
    public ContentId getSelectedContentId() {
        ListHierarchyModel contentListModel = (ListHierarchyModel) listFrame.getList().getModel();
        return contentListModel.getSelectedContentId();
    }

    /**
     * Sets the id of the content that has been selected.
     * 
     * @param selectedId
     *          The id of the selected content.
     */
    public void setSelectedContentId(ContentId selectedId) 
    {
        ListHierarchyModel contentListModel = (ListHierarchyModel) listFrame.getList().getModel();;
        contentListModel.setSelectedContentId(selectedId);
    }

    /**
     * Updates content list when a department is selected in the tree.
     */
    private class SelectTreeListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            TreeEvent treeEvent = (TreeEvent) oe;
            // entry selection
            if (treeEvent.getType() == 2) {
                String entryId = treeEvent.getEntryId();
                OTree tree = (OTree) treeEvent.getWidget();
                // Select this in the tree.
                TreeModel treeModel = (TreeModel) tree.getModel(oc);
                ContentTreeEntry selectedEntry = (ContentTreeEntry) treeModel.getEntry(entryId);
                treeModel.select(selectedEntry);
                ListHierarchyModel listModel = (ListHierarchyModel) listFrame.getList().getModel(oc);
                // Points the list at the department chosen in the tree. updateListFrame then shows
                // its contents.
                listModel.setHomeId(selectedEntry.getId());
                
                updateListFrame();
            }
        }
    }
}
