/*
 * Shows a content tree with an optional header label, a refresh button and a collapsible settings
 * panel. The settings panel lets the user pick a tree root and a hierarchy model type. initSelf
 * builds the child widgets and the model, then calls resetModel and restores expanded paths from
 * the window state. Expanded paths are written back on every update, which lets the tree keep its
 * open nodes across requests. resetModel runs again whenever the change tree button is submitted.
 * preRender installs the renderer helper and the script that shows or hides the settings panel,
 * and localRender lays everything out.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.policy.impl.SystemConfigPolicy;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.render.TreeRenderer;
import com.dorvavia.orchid.render.TreeRendererHelper;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OAjaxTree;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Content tree navigator with optional tree configuration and refresh controls.
 */
public class OExtendedContentTreeNavigator extends OExtendedWidgetBase {

    protected static final String CLASS = OExtendedContentTreeNavigator.class.getName();
    protected static final Logger LOG = LogUtil.getLog();
    /**
     * The default window state key for the expanded paths; setExpandedPathsKey replaces it so that
     * several navigators in one window do not overwrite each other.
     */
    public static final String EXPANDED_PATHS = CLASS + ".treePaths";

    private OTree treeWidget;
    private OContentIdInput rootIdInput;
    private ORefreshNavTreeButton refreshButton;
    private OSubmitButton changeTreeLink;
    private OSelect modelSelect;
    private OImage configIcon;
    private OCheckbox showConfigCheckbox;
    private OJavaScript initConfigWidgets;
    private ContentTreeModel treeModel;
    private boolean showConfiguration = true;
    private boolean showRefresh = true;
    private ContentId rootContentId;
    private String expandedPathsKey = EXPANDED_PATHS;
    private TreeRendererHelper rendererHelper = null;

    private String label;

    /**
     * With Ajax enabled, the tree subclass also stores the expanded paths after each of its own
     * updates, because Ajax requests can change the expansion without a full update of this
     * widget.
     */
    public OExtendedContentTreeNavigator(boolean enableAjax) {
        if(enableAjax) {
            treeWidget = new OAjaxTree(0) {
                public void updateSelf(OrchidContext oc) throws OrchidException {
                    super.updateSelf(oc);
                    storePathsFromTree(oc);
                }
            };
        } else {
            treeWidget = new OTree();
        }
    }

    /**
     * The order matters: the children are created first, the model and root are set next, and
     * resetModel and restorePathsToTree run last, once modelSelect and rootIdInput exist.
     */
    public void initSelf(OrchidContext oc)
            throws OrchidException {
        ResourceBundle messageBundle = oc.getMessageBundle();

        // Tree configuration
        configIcon = new OImage();
        configIcon.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/settings.png");
        addAndInitChild(oc, configIcon);

        showConfigCheckbox = new OCheckbox();
        addAndInitChild(oc, showConfigCheckbox);
        showConfigCheckbox.setOnClick("setAvailability("
                + WidgetUtil.getJSElementId(this, "config") + ","
                + showConfigCheckbox.getJSElementId()
                + ".checked)");

        initConfigWidgets = new OJavaScript();
        addAndInitChild(oc, initConfigWidgets);

        rootIdInput = new OContentIdInput();
        addAndInitChild(oc, rootIdInput);

        addAndInitChild(oc, treeWidget);

        // * ContentTreeModel *
        treeModel = (ContentTreeModel)getModel(oc);


        // An explicitly set root wins; otherwise the user's home department is used, and if
        // looking that up throws a CMException, the system root is used.
        if (rootContentId == null) {
            try {
                rootContentId = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
            } catch (CMException e) {
                rootContentId = SystemIds.ROOT;
            }
        }

        treeModel.setRootId(rootContentId);
        treeWidget.setModel(treeModel);

        // * Model select *
        modelSelect = new OSelect();
        SystemConfigPolicy systemConfig =
                (SystemConfigPolicy)treeModel.getCMModel().getSystemConfig();
        // Element 0 holds the option labels and element 1 the matching values, which resetModel
        // treats as class names. The labels are localized in place, and a "default" entry is put
        // first.
        Object[] optionData = systemConfig.getAvailableOptions("hierarchyModel");
        String[] labels = (String[]) optionData[0];
        for (int i = 0; i < labels.length; i++)
            labels[i] = LocaleUtil.format(labels[i], oc.getMessageBundle());
        modelSelect.addOption(LocaleUtil.format("cm.label.Default", messageBundle), "default");
        modelSelect.addOptions(labels, (String[])optionData[1]);
        addAndInitChild(oc, modelSelect);

        // * Set tree value button *
        changeTreeLink = new OSubmitButton();
        addAndInitChild(oc, changeTreeLink);
        changeTreeLink.setLabel(
                LocaleUtil.format("cm.action.ChangeTree", messageBundle));
        changeTreeLink.addSubmitListener(new WidgetEventListener () {
            public void processEvent(OrchidContext orchidContext, OrchidEvent e) {
                resetModel(orchidContext);
            }
        });

        // * Refresh button *
        refreshButton = new ORefreshNavTreeButton(this);
        refreshButton.setUpdateWidgetOnClick(this);
        addAndInitChild(oc, refreshButton);

        // Init the model
        resetModel(oc);
        restorePathsToTree(oc);

    }

    /**
     * The content info builders are attached here, so every model created for this widget carries
     * action, resource and localization info.
     */
    public OrchidModel createModel() {
        ContentTreeModel contentTreeModel = new ContentTreeModel();

        contentTreeModel.addContentInfoBuilder(new ActionInfoBuilder());
        contentTreeModel.addContentInfoBuilder(new ResourceInfoBuilder());
        contentTreeModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));

        return contentTreeModel;
    }

    /**
     * Forces the current model to reload its tree; it is package-private, so other classes in this
     * package can trigger it.
     */
    void refreshModel(OrchidContext oc) {
        ContentTreeModel ctm = (ContentTreeModel)getModel(oc);
        // Refresh the model
        ctm.refreshTree();
    }

    /**
     * Reads the saved string, splits it on semicolons and asks the model to re-expand those paths.
     * StringTokenizer skips empty tokens, so the trailing semicolon from storePathsFromTree adds
     * no blank path, and a saved empty string re-expands nothing. Any exception, including a
     * context that is not an OrchidContextImpl, is logged and ignored.
     */
    private void restorePathsToTree(OrchidContext oc) {
        try {
            String paths = getTreePaths(oc);

            if (paths != null) {
                StringTokenizer st = new StringTokenizer(paths, ";");

                ArrayList<String> pathList = new ArrayList<String>();

                while(st.hasMoreElements()) {
                    String path = (String)st.nextElement();

                    pathList.add(path);
                }

                treeModel.refreshWithExpandedPaths(pathList.toArray(new String[0]));
            }

        } catch (Exception e) {
            LOG.logp(Level.WARNING, CLASS, "restorePathsToTree", "Could not restore expanded paths in tree", e);
        }
    }

    private String getTreePaths (OrchidContext oc) {
        WindowState windowState = ((OrchidContextImpl)oc).getWindowState();

        return (String)windowState.getValue(expandedPathsKey);
    }

    /**
     * Joins the expanded paths with a semicolon after each one; for example ["a", "b/c"] is saved
     * as "a;b/c;". An empty array saves "", which differs from a missing key: restore then runs
     * with no paths instead of being skipped.
     */
    private void storePathsFromTree(OrchidContext oc) {
        try {
            String[] expandedPaths = treeModel.getExpandedPaths();

            String allPaths = "";

            for (int i=0;i<expandedPaths.length; i++) {
                allPaths += expandedPaths[i] + ";";
            }

            WindowState windowState = ((OrchidContextImpl)oc).getWindowState();

            windowState.setValue(expandedPathsKey, allPaths);

        } catch (Exception e) {
            LOG.logp(Level.WARNING, CLASS, "storePathsFromTree", "Could not store expanded paths from tree", e);
        }
    }

    /**
     * Resets the model choice based on the HierarchyModel selected,
     * also resets the rootId.
     */
    private void resetModel(OrchidContext oc) {
        HierarchyModel model = null;
        ContentTreeModel ctm = (ContentTreeModel)getModel(oc);
        if (!"default".equals(modelSelect.getSelectedValue())) {
            // Try to instantiate the hierarchy model (if any)
            String hierarchyModelClassName = modelSelect.getSelectedValue();
            if (hierarchyModelClassName != null) {
                try {
                    model = (HierarchyModel)Class.forName(hierarchyModelClassName).newInstance();
                } catch (Exception e) {
                    LOG.logp(Level.WARNING, CLASS, "resetModel", "Could not instantiate hierarchy model for "+hierarchyModelClassName, e);
                }
            }
        }
        if (model == null)
            model = ctm.getCMModel().createDefaultHierarchyModel();
        model.init();
        ctm.setHierarchyModel(model);
        treeWidget.setModel(ctm);
        ctm.init(oc);
        // Set root
        ContentId rootId = rootIdInput.getContentId();
        if (rootId != null)
            ctm.setRootId(rootId);
        ctm.initTree(oc);
    }

    public void addTreeListener(OrchidEventListener listener) {
        treeWidget.addTreeListener(listener);
    }

    /**
     * A full update saves the expanded paths so they can be restored when the widget is
     * initialized again.
     */
    public void updateSelf(OrchidContext oc) {
        storePathsFromTree(oc);
    }

    /**
     * The helper is set again on every render, so a helper set after init still takes effect; if
     * none was set, null is passed. The startup script uses the same call as the checkbox onClick,
     * so the settings panel starts in the state of the checkbox.
     */
    public void preRender(OrchidContext oc)
        throws OrchidException {
        ((TreeRenderer)treeWidget.getRenderer(oc)).setRendererHelper(rendererHelper);
        if (showConfiguration && initConfigWidgets != null)
            initConfigWidgets.setScript("setAvailability("
                    + WidgetUtil.getJSElementId(this, "config") + ","
                    + showConfigCheckbox.getJSElementId()
                    + ".checked)");
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void localRender(OrchidContext oc)
        throws
            IOException,
            OrchidException {
        Device device = oc.getDevice();

        // The refresh button goes inside the header div when a label is set, and stands alone
        // otherwise.
        if(label!=null) {
            device.print("<div class='header'><span class='label'>");
            device.print(label);
            device.print("</span>");
        }

        if(showRefresh) {
            refreshButton.render(oc);
        }

        if(label!=null) {
            device.print("</div>");
        }

        device.println("<div class='tree'>");

        if(showConfiguration) {
            device.print("<span title='");
            device.printLocalized("cm.label.ConfigureTree");
            device.print("'>");
            showConfigCheckbox.render(oc);
            device.println("</span>");
            // This id is the one WidgetUtil.getJSElementId(this, "config") refers to in the
            // setAvailability scripts.
            device.println("<fieldset id='"+WidgetUtil.getElementId(this, "config")+"' >");
            device.println("<h2>");
            device.printLocalized("cm.label.TreeConfiguration");
            device.println("</h2>");
            device.println("<fieldset style='border: 0px;'><h2>");
            device.printLocalized("cm.label.TreeRoot");
            device.println("</h2>");
            rootIdInput.render(oc);
            device.println("</fieldset>");
            device.println("<fieldset style='border: 0px;'><h2>");
            device.printLocalized("cm.label.TreeType");
            device.println("</h2>");
            modelSelect.render(oc);
            device.println("</fieldset>");
            changeTreeLink.render(oc);
            device.println("</fieldset>");
            // The startup script is written after the fieldset, so the element it targets comes
            // before it in the output.
            initConfigWidgets.render(oc);
        }
        treeWidget.render(oc);
        device.println("</div>");
    }

    public void setShowConfiguration(boolean b) {
        showConfiguration = b;
    }

    public void setShowRefresh(boolean b) {
        this.showRefresh = b;
    }

    public void setRootContentId(ContentId rootContentId) {
        this.rootContentId = rootContentId;
    }

    public void setRendererHelper(TreeRendererHelper helper) {
        rendererHelper = helper;
    }

    public void setExpandedPathsKey(String expandedPathsKey) {
        this.expandedPathsKey = expandedPathsKey;
    }

    /**
     * Always true.
     */
    public boolean isAjaxTopWidget() {
        return true;
    }
}
