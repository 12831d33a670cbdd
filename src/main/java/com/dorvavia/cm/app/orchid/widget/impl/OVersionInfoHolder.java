/*
 * Customizes a list-item holder for the version view by giving it its own action context, its own
 * submit listener and special handling of the "removeVersion" action. For that action a confirm
 * button is built only when the caller holds the REMOVABLE capability for the holder's content id,
 * and every other action is delegated to the superclass. The button's confirmation text becomes
 * stronger when the version is the only one left and other content still refers to it. On submit,
 * the inner listener wraps the button's action in a CMEvent and queues it as a flow event on the
 * context.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.referringcontent.ReferringContentUtil;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.OConfirmButton;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;

/**
 * An OListItemHolder extension that provides specific behavior for the
 * version info view.
 */
public class OVersionInfoHolder extends OListItemHolder {
    @Override
    public String getActionContext() {
        return "versionViewHolder";
    }
    
    @Override
    public WidgetEventListener createActionEventListener(OSubmitButton button,
            String action) {
        // The listener keeps the button it was created for, so it ignores submit events raised by
        // other widgets.
        return new ActionEventListener(button, action);
    }
    
    @Override
    protected void configureButtonForAction(OrchidContext oc, String action)
            throws OrchidException {
 
        // An unauthorized caller gets no button at all, not a disabled one.
        if("removeVersion".equals(action)) {
            
            // special case for version view
            
            boolean authorized = CapabilityNames.hasCapability(
                    CapabilityNames.REMOVABLE, getContentId(), null,
                    DorvaviaApplication.getApplication(oc).getCMServer(),
                    DorvaviaApplication.getCaller(oc).getUserId(),
                    DorvaviaApplication.getCaller(oc), null);
            
            if (authorized) {
                OConfirmButton button = new OConfirmButton();
                String label = LocaleUtil.format(ActionNames
                        .getBundleKey(action), oc.getMessageBundle());
                button.setLabel(label);

                WidgetEventListener listener = createActionEventListener(
                        button, action);

                button.addSubmitListener(listener);

                // This default message is kept unless the version count and reference lookups
                // below find a last, referenced version.
                String confirmMessage = LocaleUtil.format("cm.msg.ConfirmRemoveVersion", oc.getMessageBundle());
                com.dorvavia.pear.DorvaviaApplication application = (com.dorvavia.pear.DorvaviaApplication) ApplicationFactory.getApplication();
                PolicyCMServer cmServer = application.getPolicyCMServer();
                try {
                    // For example, with one version, two direct references and no parent
                    // references, the message is formatted with "2" and "0". With two or more
                    // versions, or with no references, the default stays.
                    if(cmServer.getVersionInfos(getContentId()).length == 1) {
                        ContentId[] directReferences = ReferringContentUtil.getAllDirectReferences(getContentId().getContentId(), cmServer, null, null);
                        ContentId[] parentReferences = ReferringContentUtil.getAllParentReferences(getContentId().getContentId(), cmServer);
                        if(directReferences.length > 0 || parentReferences.length > 0) {
                            confirmMessage = LocaleUtil.format("cm.msg.ConfirmRemoveLastAndReferencedVersion",
                                    new Object[] {new Integer(directReferences.length).toString(), new Integer(parentReferences.length).toString()},
                                    oc.getLocale(), oc.getMessageBundle());
                        }
                    }
                } catch (CMException cme) {
                    // A failed lookup only costs the stronger wording, because the button is still
                    // configured and added with the default message.
                    logger.log(Level.WARNING, "Couldn't retrieve referring content information.", cme);
                }
                button.setConfirmMessage(confirmMessage);

                // The button is registered both as an initialized child widget and in the holder's
                // list of buttons.
                addAndInitChild(oc, button);

                buttons.add(button);
            }
        } else {
            super.configureButtonForAction(oc, action);
        }
    }

    @Override
    public void setListItemWidget(OPolicyWidget policyItemWidget, ContentId contentId, OrchidContext oc)
            throws OrchidException {
        super.setListItemWidget(policyItemWidget, contentId, oc);
        
        // The menu title is the localized version label followed by ": " and the version of the
        // given content id.
        actionMenu.setMenuTitle(LocaleUtil.format("cm.label.Version", oc.getMessageBundle()) + ": " + contentId.getVersion());
    }

    /**
     * Turns a submit on one widget into a CMEvent that names the enclosing holder as its source
     * and carries the action name.
     */
    private class ActionEventListener implements WidgetEventListener {
        OWidget widget;

        String actionName;

        public ActionEventListener(OWidget widget, String actionName) {
            this.widget = widget;
            this.actionName = actionName;
        }

        public void processEvent(OrchidContext oc, OrchidEvent e) {
            // The widget is compared by identity, so only this listener's own button triggers an
            // event.
            if (e instanceof SubmitEvent && e.getWidget() == widget) {
                try {
                    CMEvent event = new CMEvent(OVersionInfoHolder.this);
                    // The policy is read from the holder's list item widget when the event fires,
                    // not when the listener is created.
                    Policy policy = policyItemWidget.getPolicy();

                    EventData ed = null;

                    // This is usually a versioned content event, but
                    // on edit and remove version an unversioned content
                    // event is used
                    if (actionName.equals("edit") || actionName.equals("removeVersion")) {
                        ed = EventDataUtil.createContentEventData(actionName,
                                policy.getContentId());
                        // Edit and remove-version events also carry the content id under
                        // "contentIdUpdate", alongside the unversioned content event data.
                        EventDataUtil.setContentId(ed, policy.getContentId(),
                                "contentIdUpdate");
                    } else {
                        ed = EventDataUtil.createVersionedContentEventData(
                                actionName, policy.getContentId());
                    }

                    event.setData(ed);
                    
                    // The event is only queued on the context here, and handling it is left to the
                    // flow.
                    oc.addFlowEvent(event);
                } catch (Exception exc) {
                    // Any exception thrown before queueing is logged, and in that case no event is
                    // added for the submit.
                    logger.logp(java.util.logging.Level.WARNING, CLASS,
                            "processEvent", "Could not handle submit event",
                            exc);
                }
            }
        }
    }
}
