package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.model.AncestorModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.OContentNameWidget;
import com.dorvavia.cm.app.orchid.widget.impl.ODepartmentExplorer;
import com.dorvavia.cm.app.policy.impl.HomeDepartmentSelectPolicy;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Field widget for a user's home department. When Capabilities.isMyUserData reports true for the
 * edited content, it only shows the department name. Otherwise it offers a department explorer
 * limited to the tree the current home department belongs to.
 */
public class OHomeDepartmentSelectPolicyWidget extends OFieldPolicyWidget implements Editor
{
    private static String CLASS = OHomeDepartmentSelectPolicyWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    protected ODepartmentExplorer departmentExplorer;
    private OContentNameWidget contentNameWidget;

    public void initSelf(final OrchidContext oc) throws OrchidException
    {
        try {
            // The mode is fixed at init. departmentExplorer stays null in view mode, which makes
            // initValueFromPolicy and storeSelf do nothing.
            if (isHomeDepartmentEditable()) {
                initializeForHomeDepartmentEdit(oc);
            } else {
                initializeHomeDepartmentView(oc);
            }
        } catch (CMException e) {
            // A CMException from either branch goes to handleError instead of being thrown, so
            // init completes.
            handleError(e, oc);
        }
    }

    /**
     * For this widget the user is not allowed to edit the home dept field. Just display the name that corresponds to the dept.
     */
    private void initializeHomeDepartmentView(final OrchidContext oc) throws OrchidException, CMException
    {
        contentNameWidget = new OContentNameWidget();
        addAndInitChild(oc, contentNameWidget);
        ContentId selected = getHomeDepartmentSelectPolicy().getHomeDepartmentId();
        contentNameWidget.setSelectedContentId(selected, oc);
    }

    /**
     * Initialize this widget for home dept edit mode (we are allowed to change the home dept with this widget).
     */
    private void initializeForHomeDepartmentEdit(final OrchidContext oc) throws OrchidException
    {
        departmentExplorer = new ODepartmentExplorer();

        // Create the hierarchy model
        String modelClassName = PolicyUtil.getParameter("hierarchyModel",
                getPolicy());
        // Stays null when the "hierarchyModel" parameter is missing or the class cannot be loaded,
        // cast or built with a no-arg constructor. The default model is then used below.
        HierarchyModel hm = null;
        try {
            if (modelClassName != null) {
                hm = (HierarchyModel) Class.forName(modelClassName)
                .newInstance();
            }
        } catch (Exception e) {
            handleError("Could not create hierarchy model for "
                    + modelClassName, e, oc);
        }
        if (hm == null)
        {
            hm = DorvaviaApplication.getSystemConfig(oc)
            .createDefaultHierarchyModel();
        }

        // dont let the user escape the dept where he belongs
        // get the topmost department
        try
        {
            // get user's home dept
            ContentId homeDepId = getHomeDepartmentSelectPolicy().getHomeDepartmentId();

            // get the ancestors to the home dept
            AncestorModel am = new AncestorModel();
            am.setHierarchyModel(hm);
            am.init();
            // The last ancestor is taken as the topmost. For home department C with ancestors [B,
            // A], the root is A, so browsing never goes above A. With no ancestors, C itself is
            // the root.
            List parents = am.getAncestorIds(homeDepId);

            ContentId root = homeDepId;
            if (parents.size() > 0)
            {
                root = (ContentId) parents.get(parents.size() - 1); // get the last element in the list
            }

            // the topmost ancestor of the home dept becomes the explorer root
            departmentExplorer.setRootDepartment(root);
        }
        catch (CMException cme)
        {
            // No root is set on this path, but the model and filter below are still applied and
            // the explorer is still added.
            handleError("Could not check permissions for root", cme, oc);
        }

        departmentExplorer.setHirerachyModel(hm);
        // Departments can still be browsed, but only those the filter accepts can be selected.
        departmentExplorer.setSelectableDepartmentFilter(ONLY_HOME_DEPARTMENTS_FILTER);

        addAndInitChild(oc, departmentExplorer);
        departmentExplorer.setHeight(300, false);
    }

    /** A filter that only sets selected nodes that are homedepartments */
    private static ContentFilter ONLY_HOME_DEPARTMENTS_FILTER = new ContentFilter()
    {
        public boolean accept(ContentRead content)
        {
            try
            {
                // Only content that are valid home departemnt is accepted - otherwise not.
                return HomeDepartmentUtil.isHomeDepartment(content);
            }
            catch (CMException cme)
            {
                logger.logp(Level.WARNING, CLASS, "ContentFilter.accept", "Could not check home department", cme);
            }
            // A failed check rejects the node rather than allowing it.
            return false; // don't accept on exception
        }
    };

    /**
     * Indicates if this widget is allowed to edit the home dept field.
     */
    private boolean isHomeDepartmentEditable() throws CMException
    {
        ContentId userDataId = getPolicy().getContentId().getContentId();
        PolicyCMServer cmServer = getPolicy().getCMServer();
        return !Capabilities.isMyUserData(userDataId, cmServer);
    }

    /**
     * Returns null after logging if the policy is not a HomeDepartmentSelectPolicy.
     */
    protected HomeDepartmentSelectPolicy getHomeDepartmentSelectPolicy()
    {
        try
        {
            return (HomeDepartmentSelectPolicy) getPolicy();
        }
        catch (ClassCastException cce)
        {
            logger.logp(Level.WARNING, CLASS, "getHomeDepartmentSelectPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                            " expected " + HomeDepartmentSelectPolicy.class.getName(), cce);
            return null;
        }
    }

    /**
     * Edit mode only. With no stored home department, the "homeDepartmentId" session value written
     * by storeSelf is used instead. Both a ContentId and its encoded String form are accepted. Any
     * other type, or no value, leaves the selection untouched.
     */
    public void initValueFromPolicy() throws CMException
    {
        if (departmentExplorer != null)
        {
            ContentId dep = getHomeDepartmentSelectPolicy().getHomeDepartmentId();

            if (dep != null)
            {
                departmentExplorer.setSelectedDepartmentId(dep);
            }
            else
            {
                // get an alternative from the session values
                Object id = getContentSession().getValue("homeDepartmentId");
                ContentId homeDepId = null;
                if (id != null) // is id of valid type?
                {
                    if (id instanceof String)
                    {
                        try
                        {
                            homeDepId = ContentIdFactory.createContentId((String) id); // create content id from encoded form
                        }
                        catch (IllegalArgumentException iae)
                        {
                            // A malformed string is only logged, and nothing is selected.
                            logger.logp(Level.WARNING, CLASS, "initValueFromPolicy", "Not a valid home department id: " + id, iae);
                        }
                    }
                    else if (id instanceof ContentId)
                    {
                        homeDepId = (ContentId) id;
                    }
                }

                if (homeDepId != null) // got an alternative
                {
                    departmentExplorer.setSelectedDepartmentId(homeDepId);
                }
            }
        }
    }

    /**
     * A null selection is still written to the policy, clearing it. The session keeps its earlier
     * value, so the next empty field is filled from it again.
     */
    public void storeSelf() throws CMException
    {
        if (departmentExplorer != null)
        {
            ContentId dep = departmentExplorer.getSelectedDepartmentId();
            getHomeDepartmentSelectPolicy().setHomeDepartmentId(dep);
            if (dep != null)
                getContentSession().setValue("homeDepartmentId", dep); // keep for next time
        }
    }
}
