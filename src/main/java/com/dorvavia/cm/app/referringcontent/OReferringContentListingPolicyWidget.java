/*
 * Lets a user list the content that refers to this content, on demand. initSelf first copies the
 * listing parameters into the policy and then builds a submit button, a checkbox for
 * security-parent references and its label. The button's listener copies the checkbox state into
 * the ReferringContentListingPolicy, fetches the referring ids and pushes them into the child
 * "referring" ReferringContentContainerPolicy, marking it active. It also records the child
 * content-list widget. localRender always draws the checkbox, label and button, but draws the list
 * only once that widget has been recorded, adding a notice when the list has reached the size
 * limit.
 */
package com.dorvavia.cm.app.referringcontent;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.app.widget.OContentListPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OReferringContentListingPolicyWidget
    extends OComplexFieldPolicyWidget
    implements Viewer, Editor
{
    private OSubmitButton showListingButton = null;
    private OLabel includeSecurityParentReferencesLabel = null;
    private OCheckbox includeSecurityParentReferencesCheckbox = null;
    /**
     * This stays null until the first successful button submit, and while it is null localRender
     * shows no list.
     */
    private OContentListPolicyWidget contentList = null;

    private static Logger LOG = LogUtil.getLog(OReferringContentListingPolicyWidget.class);

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        // This must run before the button can be used, so that the policy holds the group,
        // component and size limit that getReferringContent relies on.
        initializeParameters();

        showListingButton = new OSubmitButton();
        showListingButton.setLabel(LocaleUtil.format("cm.action.ShowReferringContent",
                                                     oc.getMessageBundle()));
        showListingButton.addSubmitListener(showListingListener);
        addAndInitChild(oc, showListingButton);

        includeSecurityParentReferencesCheckbox = new OCheckbox();
        // The checkbox starts unchecked, so unless the user ticks it, a submit lists only direct
        // references, even though the policy's own default is to include security parents.
        includeSecurityParentReferencesCheckbox.setChecked(false);
        addAndInitChild(oc, includeSecurityParentReferencesCheckbox);

        includeSecurityParentReferencesLabel = new OLabel();
        includeSecurityParentReferencesLabel.setText(LocaleUtil.format("cm.label.IncludeSecurityParents",
                                                                       oc.getMessageBundle()));
        // The checkbox is added and initialised first, and then its compound id is read to point
        // the label at it.
        includeSecurityParentReferencesLabel.setTargetId(includeSecurityParentReferencesCheckbox.getCompoundId());
        addAndInitChild(oc, includeSecurityParentReferencesLabel);
    }

    private WidgetEventListener showListingListener = new WidgetEventListener()
    {
        @Override
        public void processEvent(OrchidContext oc, OrchidEvent e)
            throws OrchidException
        {
            ReferringContentListingPolicy policy =
                (ReferringContentListingPolicy) getPolicy();
            // The policy's setting is overwritten from the checkbox on every submit, so the
            // listing always follows the box's current state.
            boolean includeSecurityParents =
                Boolean.valueOf(includeSecurityParentReferencesCheckbox.getValue()).booleanValue();
            policy.setIncludeSecurityParents(includeSecurityParents);
            try {
                // If this throws, the container is not activated or updated and contentList is
                // left as it was, so only the warning below shows for the failure.
                ContentId[] referringContent =
                    ((ReferringContentListingPolicy)getPolicy()).getReferringContent();

                ReferringContentContainerPolicy contentListPolicy =
                    (ReferringContentContainerPolicy) getPolicy().getChildPolicy("referring");
                // Activating the container makes its getContentList return these ids instead of
                // the empty list.
                contentListPolicy.setIsActive(true);
                contentListPolicy.setReferringContent(referringContent);

                // Every child widget is scanned. If more than one is an OContentListPolicyWidget,
                // the last one found is the one rendered.
                Iterator i = getChildPolicyWidgets();
                while (i.hasNext()) {
                    OWidget widget = (OWidget)i.next();
                    if (widget instanceof OContentListPolicyWidget) {
                        contentList = (OContentListPolicyWidget)widget;
                    }
                }

            }
            catch (CMException cme) {
                LOG.log(Level.WARNING, "Error while reading referring content.", cme);
            }
        }
    };

    private void initializeParameters() {
        ReferringContentListingPolicy policy = (ReferringContentListingPolicy)getPolicy();

        String contentReferenceGroup =
            PolicyUtil.getParameter("contentReferenceGroup", getPolicy());
        String contentReferenceComponent =
            PolicyUtil.getParameter("contentReferenceComponent", getPolicy());
        // The value -1 serves as the marker for "not given". In that case the policy keeps its
        // default limit, DEFAULT_MAX_REFERENCELISTSIZE (1024).
        int referenceListMaxSize =
            PolicyUtil.getParameterAsInt("referenceListMaxSize",
                                         -1,
                                         getPolicy());

        if (referenceListMaxSize != -1) {
            policy.setReferenceListMaxSize(referenceListMaxSize);
        }
        policy.setContentReferenceGroup(contentReferenceGroup);
        policy.setContentReferenceComponent(contentReferenceComponent);
    }

    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        ReferringContentListingPolicy policy =
            (ReferringContentListingPolicy) getPolicy();

        // The size stays 0 if the container cannot be read, and the container itself reports 0
        // while it is inactive.
        int size = 0;
        try {
            ReferringContentContainerPolicy contentListPolicy =
                (ReferringContentContainerPolicy) getPolicy().getChildPolicy("referring");
            size = contentListPolicy.size();
        } catch (CMException cme) {
            LOG.log(Level.WARNING, "Couldn't read referring content list.", cme);
        }

        device.println("<br />");
        includeSecurityParentReferencesCheckbox.render(oc);
        device.println("&nbsp;");
        includeSecurityParentReferencesLabel.render(oc);
        device.println("<br /><br />");
        showListingButton.render(oc);
        if (contentList != null) {
            device.println("<br /><br />");
            // getReferringContent truncates to the limit, so the size can only equal it, never
            // exceed it. For example, with the default 1024 and 1500 referrers, the list holds
            // 1024 ids and the notice is shown to say that more may exist.
            if (size >= policy.getReferenceListMaxSize()) {
                includeSecurityParentReferencesLabel.setText(LocaleUtil.format("cm.label.IncludeSecurityParents",
                                                                               oc.getMessageBundle()));
                device.println(LocaleUtil.format("cm.label.ReferringListMaxSizeReached",
                                                 oc.getMessageBundle()));
                device.println("<br /><br />");
            }
            contentList.render(oc);
        }
    }
}
