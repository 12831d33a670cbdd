/*
 * Builds a field that pairs a content chooser with a tree of the files attached to the chosen
 * content. initSelf first builds the content side and then the file tree, pointing the file tree
 * at the referenced content. The content side is either a selectable content tree rooted at a
 * configured alias or id, the user's home department or the system root, or, when the policy has
 * fixed content, a widget that only shows the content's name. SelectTreeListener keeps the file
 * tree in step with tree selections and reloads its frame, and updateSelf refreshes the file
 * model. storeSelf writes the selected reference, its parent and the file paths back to the
 * policy.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.OContentNameWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OContentFileTreeSelectWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OContentTreeSelectWidget;
import com.dorvavia.cm.app.policy.ContentFileSelectPolicy;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;

/**
 *
 * A policy widget that is presented to the user as two selection lists. The first list is a content
 * selection tree, while the second one is a file system directory list. One can choose a file attached
 * to the content.
 */
@PublicApi
public class OContentFileSelectPolicyWidget extends OFieldPolicyWidget
    implements Editor, Viewer
{
    /**
     * initSelf sets either treeWidget (no fixed content) or contentName (fixed content), and
     * localRender and storeSelf use treeWidget being null to tell the two modes apart.
     */
    private OContentTreeSelectWidget treeWidget;
    private OContentNameWidget contentName;
    private OContentFileTreeSelectWidget fileWidget;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        ContentFileSelectPolicy policy = getContentFileSelectPolicy();
        // If reading the policy throws, handleError is called and these defaults stand, so the
        // widget falls back to tree mode with nothing selected.
        ContentId reference = null;
        boolean fixedContent = false;

        try {
            reference = policy.getReference();
            fixedContent = policy.getFixedContent() != null;
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        if (!fixedContent) {
            // first init the content selector
            ContentId rootId = PolicyUtil.getIdForAliasParameter("rootContentAlias",
                PolicyUtil.getIdParameter("rootContent", policy), policy,
                getContentSession().getUserData());

            // Root resolution order is the rootContentAlias parameter, then the rootContent id
            // parameter, then the user's home department, then SystemIds.ROOT when the lookup
            // fails or returns null.
            if (rootId == null) {
                try {
                    rootId = WidgetCMUserUtil.getHomeDepartmentId(
                        DorvaviaApplication.getUser(oc));
                } catch (CMException e) {
                    rootId = SystemIds.ROOT;
                }
                if (rootId == null) {
                    rootId = SystemIds.ROOT;
                }
            }

            // The hierarchyModel parameter is a class name created through its no-argument
            // constructor; any failure is passed to handleError and the system's default hierarchy
            // model is used instead.
            String modelClassName = PolicyUtil.getParameter("hierarchyModel", getPolicy());

            HierarchyModel hm = null;

            try {
                if (modelClassName != null) {
                    hm = (HierarchyModel) Class.forName(modelClassName).newInstance();
                }
            } catch (Exception e) {
                handleError("Could not create hierarchy model for " + modelClassName, e, oc);
            }

            if (hm == null) {
                hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();
            }

            treeWidget = new OContentTreeSelectWidget();
            treeWidget.initTreeEventListener(new SelectTreeListener());

            treeWidget.setSelectableContentFilter(new ContentFilter()
            {
                // The requiredPermission parameter is read once, when the filter is created, not
                // for each node.
                String requiredPermission = PolicyUtil.getParameter("requiredPermission",
                        getPolicy());

                // A node can be selected only in edit mode and, when requiredPermission is set,
                // only if the server grants that permission on it; a CMException makes the node
                // unselectable.
                public boolean accept(ContentRead content) {
                    if (!PolicyWidgetUtil.isEditMode(OContentFileSelectPolicyWidget.this)) {
                        return false;
                    }

                    try {
                        boolean permissionOk = requiredPermission == null
                                || getContentSession().getPolicyCMServer().checkPermission(
                                        content.getContentId(), requiredPermission, true);

                        return permissionOk;
                    } catch (CMException cme) {
                        handleError(cme, WidgetUtil.getOrchidContext());
                        return false;
                    }
                }

            });

            // Default content tree frame is 250 wide and 200 high unless the policy parameters
            // override it.
            treeWidget.setFrameHeight(PolicyUtil.getParameterAsInt("contentTreeHeight", 200, policy));
            treeWidget.setFrameWidth(PolicyUtil.getParameterAsInt("contentTreeWidth", 250, policy));

            treeWidget.setHierarchyModel(hm);
            treeWidget.setRootId(rootId);

            try {
                if (reference != null) {
                    // The selection is a single pair of the referenced content and its parent, the
                    // same shape storeSelf reads back from the tree.
                    ContentId[][] selected = new ContentId[][] { {reference, policy.getParentReference()}};
                    treeWidget.setSelectedContentIdsAndParents(selected);
                }
            } catch (CMException cme) {
                handleError(cme, oc);
            }

            addAndInitChild(oc, treeWidget);
        } else {
            contentName = new OContentNameWidget();
            addAndInitChild(oc, contentName);
            try {
                // When the reference points at this policy's own content (ignoring version), the
                // already loaded content is used instead of resolving the id.
                if (reference.equalsIgnoreVersion(policy.getContentId())) {
                    contentName.setSelectedContent(policy.getContent(), oc);
                } else {
                    contentName.setSelectedContentId(reference, oc);
                }
            } catch (CMException cme) {
                handleError(cme, oc);
            }
        }

        // now init the filelisting
        fileWidget = new OContentFileTreeSelectWidget();
        // Defaults allow files but not directories, show a 175 by 200 tree and allow a single
        // selection; maxFiles defaults to -1.
        fileWidget.initAllowDirectories(PolicyUtil.getParameterAsBoolean("allowDirectories",
                false, policy));
        fileWidget.initAllowFiles(PolicyUtil.getParameterAsBoolean("allowFiles", true, policy));

        fileWidget.initHeight(PolicyUtil.getParameterAsInt("fileTreeHeight", 200, policy));
        fileWidget.initWidth(PolicyUtil.getParameterAsInt("fileTreeWidth", 175, policy));
        fileWidget.initIsMultipleSelect(PolicyUtil.getParameterAsBoolean("allowMultipleFiles",
                false, policy));
        fileWidget.initMaxSelections(PolicyUtil.getParameterAsInt("maxFiles", -1, policy));

        FileFilter fileFilter = policy.getSuffixFileNameFilter();
        if (fileFilter != null) {
                fileWidget.initFileFilter(fileFilter);
        }

        try {
            String[] filePaths = policy.getFullFilePaths();

            // only selected paths if a content is selected, else the search
            // will start a level below where it should
            if (filePaths != null && reference != null) {
                fileWidget.initSelectedPaths(policy.getFullFilePaths());
            }

            if (reference != null) {
                // Same own-content shortcut as above; any other reference is loaded through the
                // policy CM server by version-aware lookup.
                if (reference.equalsIgnoreVersion(policy.getContentId())) {
                    fileWidget.setContent(policy.getContent());
                } else {
                    Content content = (Content) PolicyCMServerVersionUtil.getContent(getContentSession().getPolicyCMServer(), reference);
                    fileWidget.setContent(content);
                }
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        // The file tree is added after the content widget, so it is initialised last.
        addAndInitChild(oc, fileWidget);
    }

    /**
     * A policy of the wrong class is logged as a warning and null is returned instead of throwing.
     */
    protected ContentFileSelectPolicy getContentFileSelectPolicy() {
        try {
            return (ContentFileSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getContentFileSelectPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName()
                        + " expected " + ContentFileSelectPolicy.class.getName(), cce);
            return null;
        }
    }

    /**
     * This refreshes the file model to match the possibly new selected content in the tree.
     */
    @Override
    public void updateSelf(OrchidContext oc)
    {
        // Relies on the file widget's model being a FileTreeModel.
        FileTreeModel fileModel = (FileTreeModel) fileWidget.getModel();
        fileModel.refreshTree();
    }

    /**
     * Renders a one-row table: the content tree or content name on the left, a spacer cell, and
     * the file tree on the right.
     */
    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        device.println("<table cellspacing='0' colspacing='0'>");

        device.println("<tr>");
        device.println("<td valign='top'>");

        if (treeWidget != null) {
            device.printLocalized("cm.field.ContentFileSelect.SelectContent");
            device.println("<br />");
            treeWidget.render(oc);
        } else {
            device.printLocalized("cm.field.ContentSelect.SelectedContent");
            device.println("<br />");
            contentName.render(oc);
        }

        device.println("</td>");
        device.println("<td>&nbsp;</td>");
        device.println("<td valign='top'>");

        device.printLocalized("cm.field.ContentFileSelect.SelectFile");
        device.println("<br />");

        fileWidget.render(oc);

        device.println("</td>");
        device.println("</tr>");

        device.println("</table>");
    }

    @Override
    public void storeSelf()
        throws CMException
    {
        ContentFileSelectPolicy policy = getContentFileSelectPolicy();

        // Only tree mode writes the reference; with fixed content the policy's reference is left
        // unchanged.
        if (treeWidget != null) {
            ContentId[][] selected = treeWidget.getSelectedContentIdsAndParents();

            // An empty selection clears both the reference and the parent reference.
            if (selected.length == 0) {
                policy.setReference(null);
                policy.setParentReference(null);
            } else {
                // Each pair overwrites the previous one, so if two pairs were selected only the
                // second is stored.
                for (ContentId[] pair : selected) {
                    policy.setReference(pair[0]);
                    policy.setParentReference(pair[1]);
                }
            }
        }

        // File paths are stored in both modes.
        String[] files = fileWidget.getSelectedFiles();

        policy.setFullFilePaths(files);
    }

    /**
     * Listens to the TreeEvents, mainly we need to watch for select content in tree.
     */
    private class SelectTreeListener implements WidgetEventListener
    {
        public void processEvent(OrchidContext oc, OrchidEvent oe)
            throws OrchidException
        {
            // The event is cast to TreeEvent without checking.
            TreeEvent treeEvent = (TreeEvent) oe;

            // event type 2: a node in the tree was selected
            if (treeEvent.getType() == 2) {
                OTree tree = (OTree) treeEvent.getWidget();
                // With nothing selected the file tree is emptied and the frame is not resubmitted.
                if (treeWidget.getSelectedContentId() == null) {
                    fileWidget.setContent(null);
                    return;
                }

                try
                {
                    ContentId selectedId = treeWidget.getSelectedContentId();
                    if (selectedId.equalsIgnoreVersion(getPolicy().getContentId()))
                    {
                        fileWidget.setContent(getPolicy().getContent());
                    } else {
                        Content content = (Content) PolicyCMServerVersionUtil.getContent(getContentSession().getPolicyCMServer(), treeWidget.getSelectedContentId());
                        fileWidget.setContent(content);
                    }

                    // resubmit the file widget's frame so it shows the newly selected content
                    OJavaScript js = (OJavaScript)tree.getTree().getWidget("javascript");
                    // Queues a one-time script that calls sendForm on the file widget's iframe so
                    // it reloads with the new content.
                    js.addRunOnceScript("sendForm(parent."
                            + fileWidget.getIFrameHolder().getIFrame().getName() + ");");

                } catch (CMException cme) {
                    handleError(cme, oc);
                }
            }
        }
    }

}
