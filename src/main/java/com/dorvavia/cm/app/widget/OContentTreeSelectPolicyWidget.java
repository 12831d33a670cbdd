/*
 * Builds a content tree selection field. At init it reads policy settings and parameters to choose
 * an AJAX or non-AJAX tree widget, a root node, display and selection filters, disallowed input
 * templates and a hierarchy model, and then preloads the stored selection. Rendering and the
 * selection accessors delegate to that tree widget, and storeSelf writes the tree's selected ids
 * and their parents back to the policy. The isAjaxEnabled flag is shared state: it decides which
 * widget class initSelf builds, and the two non-AJAX-only methods throw while it is true.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.ContentListHierarchyModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.impl.ContentTreeSelectWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OAjaxContentTreeSelectWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OContentTreeSelectWidget;
import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

@PublicApi
public class OContentTreeSelectPolicyWidget extends OFieldPolicyWidget implements
        Editor, Viewer {

    /**
     * Message for the UnsupportedOperationException thrown by addAdditionalTreeEventListener and
     * getIFrameHolder while AJAX is enabled.
     */
    private static final String AJAX_UNSUPPORTED_MESSAGE =
        "This method is not supported with AJAX enabled, " +
        "to disable AJAX add the parameter \"<param name='enableAjax'>" +
        "false</param>\" in the input template or call setEnableAjax" +
        "(false) on the instance.";

    /**
     * Created in initSelf, so the delegating methods below need initSelf to have run first.
     */
    private ContentTreeSelectWidget treeWidget;

    /**
     * Starts true; setEnableAjax can change it before initSelf, and then the enableAjax parameter,
     * if present, takes precedence.
     */
    private boolean isAjaxEnabled = true;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The "enableAjax" parameter, when present, overrides any earlier value from
        // setEnableAjax; otherwise that value (true by default) is kept. The value read here
        // decides which tree widget class is built below.
        isAjaxEnabled = PolicyUtil.getParameterAsBoolean("enableAjax", isAjaxEnabled, getPolicy());

        ContentTreeSelectPolicy policy = getContentTreeSelectPolicy();

        // Resolves the root from the rootContentAlias parameter, passing the policy's own root
        // content and the session user data to PolicyUtil.
        ContentId rootId = PolicyUtil.getIdForAliasParameter(
                "rootContentAlias", policy.getRootContent(), getPolicy(),
                getContentSession().getUserData()
        );

        // Fallback chain when no root was resolved: the user's home department, then
        // SystemIds.ROOT if that lookup throws or returns null.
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

        // The concrete class chosen here is what the casts in addAdditionalTreeEventListener and
        // getIFrameHolder rely on.
        treeWidget = isAjaxEnabled ? new OAjaxContentTreeSelectWidget() : new OContentTreeSelectWidget();
        treeWidget.setFrameHeight(policy.getHeight());
        treeWidget.setFrameWidth(policy.getWidth());
        treeWidget.setRootId(rootId);
        treeWidget.setMaxSelections(policy.getMaximumNumberOfSelections());

        // Articles are hidden from the tree when the policy disallows them; every other kind of
        // content is displayed.
        if (!policy.allowArticles()) {
            treeWidget.setDisplayContentFilter(new ContentFilter() {
                public boolean accept(ContentRead content) {
                    if (content instanceof Article) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }

        // mode 2 is edit mode
        if (!policy.allowDepartments() ||
                policy.getRequiredPermission() != null ||
                getContentSession().getMode() != 2) {
            // The selectable filter is installed only when a restriction applies: departments
            // disallowed, a permission required, or the session not in mode 2. For example, with
            // departments allowed, no permission and mode 2, no filter is set.
            treeWidget.setSelectableContentFilter(createSelectableContentFilter());
        }

        treeWidget.setDisallowedInputTemplates(PolicyUtil.getIdParameterList(
                "disallowedInputTemplates", getPolicy()));

        // The hierarchyModel parameter names a class that is created reflectively through its
        // no-argument constructor; any failure goes to handleError and hm stays null.
        String modelClassName = PolicyUtil.getParameter("hierarchyModel", getPolicy());
        HierarchyModel hm = null;
        try {
            if (modelClassName != null) {
                hm = (HierarchyModel) Class.forName(modelClassName).newInstance();
            }
        } catch (Exception e) {
            handleError("Could not create hierarchy model for " + modelClassName, e, oc);
        }

        // Covers both an absent parameter and a failed instantiation by using the system
        // configuration's default model.
        if (hm == null) {
            hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();
        }

        treeWidget.setHierarchyModel(hm);

        // The list group parameter is applied only when the model is a ContentListHierarchyModel,
        // and only if the parameter is set.
        if (hm instanceof ContentListHierarchyModel) {
            String hierarchyModelListGroup = PolicyUtil.getParameter("hierarchyModelListGroup", getPolicy());
            if (hierarchyModelListGroup != null) {
                ((ContentListHierarchyModel)hm).setListGroup(hierarchyModelListGroup);
            }
        }

        try {
			// Preloads the stored selection in the same ids-and-parents form that storeSelf writes
			// back; a CMException is reported through handleError, and init still goes on to add
			// the child.
			treeWidget.setSelectedContentIdsAndParents(policy.getReferencesAndParents());
		} catch (CMException cme) {
            handleError(cme, oc);
		}

        // The tree is added and initialized as a child only after all of its settings are in
        // place.
        addAndInitChild(oc, treeWidget);
    }

    protected ContentFilter createSelectableContentFilter()
    {
        // allowDepartments and requiredPermission are captured once, when the filter is created,
        // while the session mode is read again on every accept call.
        return new ContentFilter() {
            boolean allowDepartments =
                getContentTreeSelectPolicy().allowDepartments();

            String requiredPermission =
                getContentTreeSelectPolicy().getRequiredPermission();


            public boolean accept(ContentRead content) {
                // Outside mode 2 nothing is selectable, whatever the other settings are.
                if (getContentSession().getMode() != 2) {
                    return false;
                }

                if (allowDepartments == false &&
                    content instanceof Department) {
                    return false;
                }

                // With a required permission, selectability is the CM server's permission check on
                // the content id; if the check throws, a warning is logged and the content counts
                // as not selectable.
                if (requiredPermission != null) {
                    try {
                        boolean permission = getContentSession().
                            getPolicyCMServer().
                            checkPermission(content.getContentId(),
                                            requiredPermission, false);
                        return permission;
                    } catch (CMException cme) {
                        logger.logp(Level.WARNING, CLASS, "accept",
                                    "Could not check permission", cme);

                        return false;
                    }
                } else {
                    return true;
                }
            }
        };
    }

    /**
     * Returns null after logging a warning when the policy is not a ContentTreeSelectPolicy.
     */
    protected ContentTreeSelectPolicy getContentTreeSelectPolicy() {
        try {
            return (ContentTreeSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getContentTreeSelectPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                    " expected " + ContentTreeSelectPolicy.class.getName(),
                    cce);
            return null;
        }
    }

    /**
     * The accessor methods below delegate to the tree widget.
     */

    public ContentId getSelectedContentId() {
        // Delegates to the tree widget and works only after initSelf.
        return treeWidget.getSelectedContentId();
    }

    public Iterator getSelectedContentIds() {
        return treeWidget.getSelectedContentIds();
    }

    /**
     * Saves the changes made to the policy of this widget.
     */
    @Override
    public void storeSelf() throws CMException {
        ContentTreeSelectPolicy policy = getContentTreeSelectPolicy();
        // Writes back the tree's ids and their parents, the same form that initSelf loads.
        policy.setReferencesAndParents(treeWidget.getSelectedContentIdsAndParents());
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        treeWidget.render(oc);
    }

    /**
     * Should only be used if AJAX is not enabled.
     *
     * @throws UnsupportedOperationException
     */
    public void addAdditionalTreeEventListener(WidgetEventListener listener) {
        // The cast below holds only when initSelf ran with the flag false, because only then is an
        // OContentTreeSelectWidget built.
        if (isAjaxEnabled) {
            throw new UnsupportedOperationException(AJAX_UNSUPPORTED_MESSAGE);
        }

        ((OContentTreeSelectWidget) treeWidget).
                addAdditionalTreeEventListener(listener);
    }

    /**
     * Changes which widget is built only if called before initSelf, and an enableAjax parameter
     * still overrides it.
     */
    public void setEnableAjax(boolean enableAjax) {
        this.isAjaxEnabled = enableAjax;
    }

    /**
     * Will only work if AJAX is disabled
     *
     * @throws UnsupportedOperationException
     */
    public OIFrameHolder getIFrameHolder() {
        if (isAjaxEnabled) {
            throw new UnsupportedOperationException(AJAX_UNSUPPORTED_MESSAGE);
        }

        // Same guard and cast as addAdditionalTreeEventListener.
        return ((OContentTreeSelectWidget) treeWidget).getIFrameHolder();
    }

    public void removeSelectedContentID(ContentId contentId) {
        treeWidget.removeSelectedContentId(contentId);
    }
}
