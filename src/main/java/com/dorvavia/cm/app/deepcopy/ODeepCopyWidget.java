/*
 * Builds a form that deep-copies this widget's own content into a department the user picks from a
 * content tree. initSelf first copies configuration parameters into the DeepCopyPolicy. It then
 * sets up the tree so that only editable content other than the source can be picked and the
 * source shows no children. Last it adds the checkbox, label, status output and submit button. On
 * submit, the listener creates the configured filter by class name, opens a new version of the
 * target and runs the copy. It then adds a reference to the copy to the target's content list and
 * commits, aborting the new version on a CMException while it is still locked.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.deepcopy.filter.DeepCopyFilter;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.impl.OAjaxContentTreeSelectWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Orchid widget for deepcopying a {@link Policy}. A deepcopy is defined as a
 * recursive copy of all references of the main object.
 * 
 */
@PublicApi
public class ODeepCopyWidget extends OFieldPolicyWidget implements Editor, Viewer {
    private OSubmitButton deepCopyButton = null;

    private OCheckbox allowContentReferencesCheckbox = null;

    private OTextOutput deepCopyOutput = null;

    private OLabel allowReferencesLabel = null;

    /**
     * Created in initSelf and read by the submit listener, so initSelf must run before any submit
     * is processed.
     */
    private OAjaxContentTreeSelectWidget deepCopyTargetSelection = null;

    private static Logger LOG = LogUtil.getLog(ODeepCopyWidget.class);

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Must run before getTargetDepartmentRoot below, because it is what copies the
        // targetDepartmentRoot parameter into the policy.
        initParameters();

        // Final so that the anonymous filter and hierarchy model below can capture it.
        final PolicyCMServer cmServer;
        try {
            cmServer = getPolicy().getCMServer();
        }
        catch (CMException cme) {
            throw new OrchidException("Failed to retrieve cm server", cme);
        }

        deepCopyTargetSelection = new OAjaxContentTreeSelectWidget();
        deepCopyTargetSelection.setTreeFrameClass("deepCopyTree");
        // The 100 values, together with the two percent flags, make the tree frame 100 percent of
        // its container's width and height.
        deepCopyTargetSelection.setFrameWidth(100);
        deepCopyTargetSelection.setFrameHeight(100);
        deepCopyTargetSelection.setIsHeightInPercent(true);
        deepCopyTargetSelection.setIsWidthInPercent(true);

        // Content is selectable only if the user may edit it and it is not the source itself; ids
        // are compared ignoring version, so no version of the source can be the target. A failed
        // permission check is logged and the content is rejected.
        deepCopyTargetSelection.setSelectableContentFilter(new ContentFilter() {
            public boolean accept(ContentRead content) {
                try {
                    boolean isEditable = Capabilities.isEditable(content.getContentId(), cmServer);
                    boolean isSame = content.getContentId().equalsIgnoreVersion(getPolicy().getContentId());
                    return isEditable && !isSame;
                } catch (CMException e) {
                    String contentIdString = content.getContentId().getContentId().getContentIdString();
                    LOG.log(Level.WARNING, String.format("Failed to check edit permission on %s", contentIdString));
                    return false;
                }
            }
        });

        DeepCopyPolicy policy = (DeepCopyPolicy) getPolicy();

        try {
            // A configured root takes precedence over the user's home department. If any call in
            // this block throws, the exception is only logged and setRootId may not be reached.
            ContentId targetDepartmentRoot = policy.getTargetDepartmentRoot();
            if (targetDepartmentRoot != null) {
                // Resolving through getPolicy turns the configured id, which may be external, into
                // the content's own unversioned id.
                Policy treeRootPolicy = cmServer.getPolicy(targetDepartmentRoot);
                deepCopyTargetSelection.setRootId(treeRootPolicy.getContentId().getContentId());
            } else {
                ContentId homeDepartment = getContentSession().getUserData().getSecurityParentId();
                deepCopyTargetSelection.setRootId(homeDepartment);
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Couldn't set configured target root, using user's home department.", e);
        }

        // Tree parents are security parents; children are the entries of the content's list, with
        // any entry the user cannot view dropped and the list order kept.
        deepCopyTargetSelection.setHierarchyModel(new HierarchyModel() {
            public ContentId getParentId(ContentRead content) throws CMException {
                return content.getSecurityParentId();
            }

            public Iterator getChildren(ContentRead content) throws CMException {
                ContentList contentList = content.getContentList();

                List<ContentId> filteredList = new ArrayList<ContentId>();
                
                if (content.getContentId().equalsIgnoreVersion(getPolicy().getContentId())) {
                    // When selecting target for a deep copy we can't allow the user to enter the
                    // deep copy source policy.
                    return filteredList.iterator();
                }
                
                ListIterator iterator = contentList.getListIterator();

                while (iterator.hasNext()) {
                    ContentReference ref = (ContentReference) iterator.next();
                    ContentId referredContentId = ref.getReferredContentId();

                    if (Capabilities.isViewable(referredContentId, cmServer)) {
                        filteredList.add(referredContentId);
                    }
                }

                return filteredList.iterator();
            }
        });

        addAndInitChild(oc, deepCopyTargetSelection);

        allowContentReferencesCheckbox = new OCheckbox();
        // Checked by default, so content references are kept unless the user unchecks the box.
        allowContentReferencesCheckbox.setChecked(true);

        addAndInitChild(oc, allowContentReferencesCheckbox);

        allowReferencesLabel = new OLabel();
        allowReferencesLabel.setText(LocaleUtil.format("cm.label.KeepContentReferences", oc.getMessageBundle()));
        // Binds the label to the checkbox through the checkbox's compound id.
        allowReferencesLabel.setTargetId(allowContentReferencesCheckbox.getCompoundId());

        addAndInitChild(oc, allowReferencesLabel);

        deepCopyOutput = new OTextOutput();
        deepCopyOutput.setText(LocaleUtil.format("cm.label.DeepcopyInitialReady", oc.getMessageBundle()));

        addAndInitChild(oc, deepCopyOutput);

        deepCopyButton = new OSubmitButton();
        deepCopyButton.setLabel(LocaleUtil.format("cm.action.Deepcopy", oc.getMessageBundle()));
        addAndInitChild(oc, deepCopyButton);

        // The listener is an instance field initializer, so it is already non-null when registered
        // here.
        deepCopyButton.addSubmitListener(deepCopyEventListener);
    }

    private void initParameters() {
        DeepCopyPolicy policy = (DeepCopyPolicy) getPolicy();

        // Defaults when a parameter is absent: a tree size of 1024 and the LayoutDeepCopyFilter
        // class. targetDepartmentRoot has no default, and the policy's root is then left as it
        // was.
        int maxCopyTreeSize = PolicyUtil.getParameterAsInt("maxCopyTreeSize", 1024, policy);
        String filterClassName = PolicyUtil.getParameter("filterClassName",
                "com.dorvavia.cm.app.deepcopy.filter.LayoutDeepCopyFilter", policy);
        String targetDepartmentRoot = PolicyUtil.getParameter("targetDepartmentRoot", null, policy);

        policy.setFilterClassName(filterClassName);
        policy.setMaxCopyTreeSize(maxCopyTreeSize);
        if(targetDepartmentRoot != null)
        {
        	// The configured value is treated as an external id string.
        	policy.setTargetDepartmentRoot(new ExternalContentId(targetDepartmentRoot));
        }
    }

    private WidgetEventListener deepCopyEventListener = new WidgetEventListener() {
        public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
            ContentId selectedTarget = deepCopyTargetSelection.getSelectedContentId();

            // Without a selected target only a message is shown; no content is touched.
            if (selectedTarget == null) {
                deepCopyOutput.setText(LocaleUtil.format("cm.label.DeepcopyHaveToChooseTargetDepartment", oc
                        .getMessageBundle()));
                return;
            }

            DeepCopyFilter filter = null;

            try {
                final DeepCopyPolicy policy = (DeepCopyPolicy) getPolicy();
                final String filterClassName = policy.getFilterClassName();

                // The filter class needs a public no-argument constructor. Any failure here,
                // including a class that does not implement DeepCopyFilter, is caught, and the
                // copy is not attempted.
                final Class filterClass = Class.forName(filterClassName);
                final Object filterInstance = filterClass.newInstance();

                filter = (DeepCopyFilter) filterInstance;
            } catch (Exception ee) {
                LOG.log(Level.WARNING, "Deepcopy failed to instantiate filter class!", ee);
                deepCopyOutput.setText(LocaleUtil.format("cm.exception.deepcopy", oc.getMessageBundle()));
                return;
            }

            // Parses the checkbox value as a boolean string, so any value other than "true", in
            // any letter case, means references are not kept.
            boolean allowReferences = Boolean.valueOf(allowContentReferencesCheckbox.getValue()).booleanValue();

            Policy lockedPolicy = null;

            try {
                Policy topPolicy = PolicyUtil.getTopPolicy(getPolicy());
                PolicyCMServer cmServer = topPolicy.getCMServer();

                Policy targetPolicy = cmServer.getPolicy(selectedTarget);

                // Edit permission is checked again at submit time, so a target that became
                // non-editable after selection is refused with a message.
                if (Capabilities.isEditable(selectedTarget, cmServer)) {
                    // Kept in lockedPolicy before anything else can fail, so the catch block can
                    // abort this new target version.
                    lockedPolicy = targetPolicy.getCMServer().createContentVersion(targetPolicy.getContentId());

                    DeepCopySettings settings = new DeepCopySettings(filter);
                    settings.setAllowContentReferences(allowReferences);
                    settings.setMaxCopyTreeSize(((DeepCopyPolicy) getPolicy()).getMaxCopyTreeSize());

                    // Copies the source, passed both as its versioned and its unversioned id, into
                    // the selected target using the filter, reference flag and size limit.
                    Policy copy = ContentDeepCopyUtil.deepCopy(
                    		cmServer,
                        getPolicy().getContentId(),
                        getPolicy().getContentId().getContentId(),
                        settings,
                        selectedTarget);

                    ContentList defaultTargetContentList = lockedPolicy.getContent().getContentList();

                    // Adds a reference to the copy's unversioned id to the new target version,
                    // passing a position larger than any existing index.
                    defaultTargetContentList.add(Integer.MAX_VALUE,
                            new ContentReference(copy.getContentId().getContentId(), null));

                    // Only this commit makes the added reference part of the target; if it throws,
                    // the catch block aborts the still-locked version.
                    targetPolicy.getCMServer().commitContent(lockedPolicy);

                    String successfulTarget;

                    // External ids are shown as given; any other id is shown by its unversioned id
                    // string.
                    if (selectedTarget instanceof ExternalContentId) {
                    	successfulTarget = selectedTarget.getContentIdString();
                    } else {
                    	successfulTarget = selectedTarget.getContentId().getContentIdString();
                    }


                    deepCopyOutput.setText(LocaleUtil.format("cm.label.DeepcopySuccess",
                            new Object[] { successfulTarget },
                            oc.getLocale(), oc.getMessageBundle()));
                }
                else
                {
                    deepCopyOutput.setText(LocaleUtil.format("cm.label.DeepcopyNoPermissionOnTarget", oc
                            .getMessageBundle()));
                }

            } catch (CMException cme) {
                try {
                    // Aborts only when a version was created and still holds a lock. Exceptions
                    // from the abort are ignored so that the original failure is still logged and
                    // the user sees the error message.
                    if (lockedPolicy != null &&
                        lockedPolicy.getCMServer().getLockInfo(lockedPolicy.getContentId().getContentId()) != null) {
                        lockedPolicy.getCMServer().abortContent(lockedPolicy);
                    }
                } catch (CMException cmee) {
                }

                LOG.log(Level.WARNING, "Deepcopy failed to perform copy!", cme);
                deepCopyOutput.setText(LocaleUtil.format("cm.exception.deepcopy", oc.getMessageBundle()));
            }
        }
    };

    public void storeSelf() throws CMException {
        // This widget doesn't store anything, for the moment.
    }

    /**
     * Renders the tree, the checkbox with its label, the status text and the button in that fixed
     * order, with the tree and the status text in grey boxes.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device dc = oc.getDevice();

        dc.println("<h3>" + LocaleUtil.format("cm.label.DeepcopyHeader", oc.getMessageBundle()) + "</h3>");

        dc
                .println("<div style='padding: 10px; background-color: #dddddd; border-top: 1px solid black; border-bottom: 1px solid black;'>");
        deepCopyTargetSelection.render(oc);
        dc.println("</div><br /><br />");
        allowContentReferencesCheckbox.render(oc);
        dc.println("&nbsp;");
        allowReferencesLabel.render(oc);
        dc.println("<br /><br />");
        dc
                .println("<div style='padding: 10px; background-color: #dddddd; border-top: 1px solid black; border-bottom: 1px solid black;'>");
        deepCopyOutput.render(oc);
        dc.println("</div><br /><br />");
        deepCopyButton.render(oc);
    }

}
