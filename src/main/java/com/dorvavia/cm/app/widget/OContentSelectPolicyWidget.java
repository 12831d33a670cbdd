/*
 * Embeds an OContentExplorer that lets the editor choose a content item and a department, and
 * moves both values between the explorer and a ContentSelectPolicy. initSelf sets the explorer's
 * root through a chain of fallbacks: parameter or alias, then home department, then system root.
 * It also sets the hierarchy model and a tree filter that accepts only Department content, then
 * adds the explorer as a child. initValueFromPolicy copies the stored department and reference
 * into the explorer, and storeSelf copies the explorer's current department and content back.
 * localRender delegates drawing to the explorer.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.model.ContentListHierarchyModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentExplorer;
import com.dorvavia.cm.app.policy.ContentSelectPolicy;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This widget allows the user to reference and select pieces of content in
 * the content hierarchy. Possibility to select Departments as well for the 
 * special purpose of connecting the content to some hierarchy if a content
 * type is created for a special hierarchy.
 */
@PublicApi
public class OContentSelectPolicyWidget extends OFieldPolicyWidget implements Editor
{
    protected static final String CLASS = OContentSelectPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Created in initSelf; initValueFromPolicy, storeSelf and localRender all dereference it, so
     * initSelf must run first.
     */
    protected OContentExplorer contentExplorer;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        contentExplorer = new OContentExplorer();
        
        ContentId rootId =
            PolicyUtil.getIdForAliasParameter("rootContentAlias", PolicyUtil.getIdParameter(
                "rootContent", getPolicy()), getPolicy(), getContentSession().getUserData());
        
        // A CMException and a null home department both end at the system root, so the explorer
        // always receives a non-null root.
        if (rootId == null)
		{
			try {
                ContentId homeDepartment = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
                rootId = homeDepartment;
			} catch (CMException e) {
				rootId = SystemIds.ROOT;
			}
			
			// fall back to the root if the user has no home department
			if (rootId == null)
				rootId = SystemIds.ROOT;
		}

        contentExplorer.setRootId(rootId);

        String modelClassName =
            PolicyUtil.getParameter("hierarchyModel", getPolicy());
            
		HierarchyModel hm = null;
        // Reflective creation failure is reported through handleError, and the system default
        // model is used instead.
        try
        {
            if (modelClassName != null)
                hm = (HierarchyModel) Class.forName(modelClassName).newInstance();
        } catch(Exception e) {
            handleError("Could not create hierarchy model for " + modelClassName, e, oc);
        }
        
        if (hm == null)
            hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();

        contentExplorer.setHierarchyModel(hm);

        // The optional list group parameter is applied only when the model is a
        // ContentListHierarchyModel.
        if (hm instanceof ContentListHierarchyModel) {
            String hierarchyModelListGroup =
                PolicyUtil.getParameter("hierarchyModelListGroup", getPolicy());

            if (hierarchyModelListGroup != null) {
                ((ContentListHierarchyModel) hm).setListGroup(hierarchyModelListGroup);
            }
        }

        // Looks up the major number of the content type named Department; if that lookup fails, a
        // warning is logged and no tree filter is set here.
        try {
            ContentIdFilter treeAcceptFilter =
                new ContentIdMajorFilter(
                    getContentSession().getPolicyCMServer().getMajorByName("Department"));
            
            contentExplorer.setTreeAcceptFilter(treeAcceptFilter);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not configure department filter", e);
        }

        addAndInitChild(oc, contentExplorer);
    }

    /**
     * Logs a warning and returns null when the policy is not a ContentSelectPolicy.
     */
    protected ContentSelectPolicy getContentSelectPolicy() {
        try {
            return (ContentSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getContentSelectPolicy", "Wrong policy class, got " +
					getPolicy().getClass().getName() + " expected " +
					ContentSelectPolicy.class.getName(), cce);
			return null;
        }
    }
    
    @Override
    public void initValueFromPolicy() throws CMException {
        ContentSelectPolicy thePolicy = getContentSelectPolicy();

        // The department is applied only when present, while the reference is passed to the
        // explorer even when null.
        ContentId inDepartmentId = thePolicy.getInDepartmentId();
        
        if (inDepartmentId != null) {
            contentExplorer.setSelectedDepartmentId(inDepartmentId);
        }

        contentExplorer.setSelectedContentId(thePolicy.getReference());
    }
    
    /**
     * Writes the selected content and then the selected department, each read fresh from the
     * explorer.
     */
    public void storeSelf() throws CMException
    {
        getContentSelectPolicy().setReference(
            contentExplorer.getSelectedContentId());
        
        getContentSelectPolicy().setInDepartmentId(
            contentExplorer.getSelectedDepartment());
    }

	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
	    
		contentExplorer.render(oc);
	}

	/**
	 * Accepts an id only when its major equals the one given at construction; with majorToAccept
	 * 5, an id of major 5 passes and an id of major 7 fails.
	 */
	private class ContentIdMajorFilter implements ContentIdFilter {
        private int majorToAccept;

        private ContentIdMajorFilter(int majorToAccept) {
            this.majorToAccept = majorToAccept;
        }

        public boolean accept(ContentId id) {
            return id.getMajor() == majorToAccept;
        }
    }
}
