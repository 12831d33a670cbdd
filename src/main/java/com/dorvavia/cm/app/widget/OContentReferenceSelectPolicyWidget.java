/*
 * Builds a single-selection content tree inside an iframe, so an editor can pick one referenced
 * content item, and stores that pick back into a ContentReferencePolicy. initSelf resolves the
 * tree root: first the policy parameter or alias, then the user's home department, then the system
 * root. It then builds a ContentTreeModel around a configured or default hierarchy model,
 * preselects the current or default reference, and wires an OTree with a click listener. The model
 * field is shared state: the listener toggles selection on it and storeSelf reads its selected id,
 * so initSelf must run before storeSelf.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.policy.ContentReferencePolicy;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This widget allows the user to choose to reference a piece of content in
 * the content hierarchy.
 */
@PublicApi
public class OContentReferenceSelectPolicyWidget extends OFieldPolicyWidget implements Editor {

	/**
	 * Class name passed to logp as the source class; the annotation silences the warning about
	 * hiding an inherited field of the same name.
	 */
	@SuppressWarnings("hiding")
    private static String CLASS = OContentReferenceSelectPolicyWidget.class.getName();

    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds the OTree inside an iframe; created in initSelf and sized from the height and width
     * parameters.
     */
    protected OIFrameHolder treeFrame;
    /**
     * Selection state shared by the tree listener, which toggles entries on it, and storeSelf,
     * which reads the selected id from it.
     */
    protected ContentTreeModel model;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        ContentReferencePolicy policy =
            getContentReferencePolicy();
        
        // The rootContent id parameter is passed into the alias lookup for rootContentAlias; a
        // null result triggers the fallbacks below.
        ContentId rootId =
            PolicyUtil.getIdForAliasParameter("rootContentAlias", PolicyUtil.getIdParameter(
                "rootContent", getPolicy()), getPolicy(),
                getContentSession().getUserData());
        
		if (rootId == null) {
			// A CMException while looking up the home department falls back to the system root
			// instead of failing initialisation.
			try {
                ContentId homeDepartment = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
                rootId = homeDepartment;
										
			} catch (CMException e) {
				rootId = SystemIds.ROOT;
			}
			
			// fall back to the root if the user has no home department
			if (rootId == null) {
				rootId = SystemIds.ROOT;
			}
		}
		
		String modelClassName =
            PolicyUtil.getParameter("hierarchyModel", policy);

        model = new ContentTreeModel();

		HierarchyModel hm = null;
        // Class.forName(...).newInstance() needs a public no-argument constructor; any failure,
        // including a class that is not a HierarchyModel, goes to handleError and leaves hm null,
        // so the default model is used.
        try {
            if (modelClassName != null)
                hm = (HierarchyModel) Class.forName(modelClassName).newInstance();
        } catch(Exception e) {
            handleError("Could not create hierarchy model for " + modelClassName, e, oc);
        }
        
        if (hm == null) {
            hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();
        }        
        
		// Both the configured and the default model are initialised here before being attached to
		// the tree model.
		hm.init();
        model.setHierarchyModel(hm);

        model.setRootId(rootId);

        // Single selection matches storeSelf, which stores only one selected id.
        model.setMultiSelectable(false);

		// Marks every entry as selectable, whatever its content id, policy or user.
		model.addContentInfoBuilder(new ContentInfoBuilder() {
            public void fillContentInfo(ContentInfo contentData, ContentId contentId,
                    Policy policy, PolicyCMServer cmServer, UserId userId,
                    UIContext ui, OrchidContext oc) {
                contentData.setProperty("selectable", "true");
            }
        });
		
		model.init(oc);
		
        model.initTree(oc);

		model.setStateful(true);
        
		// Preselects the stored reference, or the policy's default when none is stored; if both
		// are null the tree starts with no selection.
		try {
            ContentId id = policy.getReference();
            if (id == null) {
                id = policy.getDefaultReference();
            }

            if (id != null) {
                model.setSelectedContentId(id);
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        // The holder is added as a child before its iframe is configured; height and width default
        // to 200 and 250 when the policy lacks those parameters.
        treeFrame = new OIFrameHolder();
        treeFrame.initFrameWidget(new OTree());
        addAndInitChild(oc, treeFrame);

        OIFrame treeIFrame = treeFrame.getIFrame();        
        treeIFrame.setHeight(
            PolicyUtil.getParameterAsInt("height", 200, policy), false);
        treeIFrame.setWidth(
            PolicyUtil.getParameterAsInt("width", 250, policy), false);
        treeIFrame.setStylesheetClass("navIFrame");
        treeIFrame.setFrameBorder(false);
        
        ((OTree)treeFrame.getFrameWidget()).setModel(model);
        ((OTree)treeFrame.getFrameWidget()).addTreeListener(new ContentTreeListener());
    }

	/**
	 * Logs a warning and returns null when the widget is bound to a policy of another type.
	 */
	protected ContentReferencePolicy getContentReferencePolicy() {
        try {
            return (ContentReferencePolicy) getPolicy();
        } catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getContentReferencePolicy", "Wrong policy class, got " +
					getPolicy().getClass().getName() + " expected " +
					ContentReferencePolicy.class.getName(), cce);
			return null;
        }
    }

    /**
     * Persists the tree model's current selection as the reference.
     */
    public void storeSelf() throws CMException {
        getContentReferencePolicy().setReference(model.getSelectedContentId());
    }

    private class ContentTreeListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
			TreeEvent treeEvent = (TreeEvent) oe;

			// Only events with type code 2 toggle selection, and other tree events are ignored;
			// the entry is looked up by the event's id in the model of the tree that fired it.
			if (treeEvent.getType() == 2) {
				String entryId = treeEvent.getEntryId();
				OTree tree = (OTree) treeEvent.getWidget();
				TreeModel treeModel = (TreeModel) tree.getModel(oc);
				ContentTreeEntry selectedEntry = (ContentTreeEntry) treeModel.getEntry(entryId);

				treeModel.toggleSelected(selectedEntry);
			}
        }
    }
}
