/*
 * Renders one numbered entry of a content list as a holder widget: an optional action menu, a
 * checkbox and a copy button that carry an encoded clip of the entry, a row of action buttons and
 * the entry's own item widget. setTocEntryItemWidget stores the reference, container and list name
 * that preRender and the event listeners read later, so it has to run before them. initSelf
 * creates the checkbox and copy button that preRender and localRender use. preRender checks
 * permissions on the CM server to add edit, view and unsert buttons, each wired both as a button
 * and as an action-menu entry that posts a CMEvent into the flow, then sets the menu title and the
 * clip; localRender writes the HTML divs in a fixed order.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Relies on inherited state used unqualified here: buttons, actionMenu, showActionMenu,
 * policyItemWidget, getIndex, logger and CLASS.
 */
public class OViewTocEntryHolder extends OListItemHolder {
    /**
     * Its referred content id identifies the item shown, while its reference metadata id
     * identifies the entry itself and drives the edit and view permission checks and events.
     */
    private ContentReference contentReference;
    /**
     * The container id and list name are sent only with the unsert event, which names the entry by
     * container, list name and index; the container id is also the target of the unsert permission
     * check.
     */
    protected ContentId containerId;
    protected String contentListName;
    /**
     * Fixed in the constructor; it controls only whether localRender draws the buttons list, not
     * whether preRender builds it.
     */
    private boolean showActionButtons;
    /**
     * Set through showCopyButton; like _showCheckbox it must be set before preRender, which
     * computes the clip only when one of the two flags is true.
     */
    private boolean _showCopyButton;
    private JSButton _copyButton;
    private boolean _showCheckbox;
    private OCheckbox _checkbox;

    public OViewTocEntryHolder(boolean showActionButtons,
            boolean showActionMenu) {
        super(showActionMenu);
        this.showActionButtons = showActionButtons;
    }

    /**
     * Displays a checkbox next to the toc entry showing the CM2 clip representing the toc entry.
     * 
     * @param showCheckbox true to display checkbox, false to not.
     */
    public void showCheckbox(boolean showCheckbox) {
        _showCheckbox = showCheckbox;
    }

    /**
     * Displays a button which copies the CM2 clip representing the toc entry to the clipboard when clicked.
     * 
     * @param showCopyButton true to display button, false to not.
     */
    public void showCopyButton(boolean showCopyButton) {
        _showCopyButton = showCopyButton;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Both widgets are created and added as children even when they will not be shown, so
        // preRender and localRender can use them whatever the flags are.
        _checkbox = new OCheckbox();
        addAndInitChild(oc, _checkbox);

        _copyButton = JSWidgetUtil.createCopyButton(oc, "cm.label.CopyContentReference");
        
        addAndInitChild(oc, _copyButton);
    }

    @Override
    public String getActionContext() {
        return "viewHolder";
    }

    @Override
    public WidgetEventListener createActionEventListener(OSubmitButton button, String action) {
        // Used for submit buttons passed in by the caller; the listener it returns sends the
        // referred content id, unlike the edit and view buttons below, which send the entry id.
        return new ActionEventListener(button, action);
    }
    
    /**
     * Turns a submit of one button into a CMEvent carrying the given action name and the entry's
     * referred content id.
     */
    private class ActionEventListener implements WidgetEventListener {
        OWidget widget;
        String actionName;
        
        public ActionEventListener(OWidget widget, String actionName) {
            this.widget = widget;
            this.actionName = actionName;
        }
        
        public void processEvent(OrchidContext oc, OrchidEvent e) {
            // Reacts only to a submit of the button it was created for; any other event is
            // ignored.
            if (e instanceof SubmitEvent && e.getWidget() == widget) {
                CMEvent event = new CMEvent(OViewTocEntryHolder.this);
                // contentReference is read when the event fires, so it reflects the latest
                // setTocEntryItemWidget call.
                EventData ed = EventDataUtil.createContentEventData(actionName, contentReference.getReferredContentId(), true);

                event.setData(ed);
                oc.addFlowEvent(event);                    
            }
        }
    }

    /**
     * Sets the item widget of this toc entry holder.
     * 
     * @param listItemWidget the item view widget.
     * @param contentReference  the reference to the toc entry.
     * @param containerId the id of the content holding the list.
     * @param contentListName the name of the content list.
     * @param oc the context.
     */
    public void setTocEntryItemWidget(OPolicyWidget listItemWidget,
            ContentReference contentReference, ContentId containerId, String contentListName, OrchidContext oc)
            throws OrchidException {
        this.contentReference = contentReference;
        this.containerId = containerId;
        this.contentListName = contentListName;

        // Use contentId of item content as widget id.
        setListItemWidget(listItemWidget, contentReference.getReferredContentId(), oc);
    }

    /**
     * Returns the reference metadata id, not the referred content id; the edit and view events act
     * on this id.
     */
    public ContentId getTocEntryId() {
        return contentReference.getReferenceMetaDataId();
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        try {
            super.preRender(oc);

            ResourceBundle messageBundle = oc.getMessageBundle();

            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();

            ContentId rmdId = contentReference.getReferenceMetaDataId();

            // Without reference metadata no edit or view button is added; the unsert button below
            // does not depend on it.
            if (rmdId != null) {
                // Create the edit button if WRITE permission on rmdId.
                if (cmServer.checkPermission(rmdId,
                        PermissionFactory.create("WRITE", rmdId), true)) {
                    OSubmitButton button = new OSubmitButton();
                    String label = LocaleUtil.format(
                            "cm.action.EditTocEntry", messageBundle);
                    
                    button.setLabel(label);
                    // One listener serves both the button and the action-menu entry with the same
                    // label, so either one posts the same edit event; the listener does not
                    // inspect the event.
                    WidgetEventListener listener = new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent e) {
                            CMEvent event = new CMEvent(OViewTocEntryHolder.this);
                            EventData ed = EventDataUtil.createContentEventData("edit", getTocEntryId());

                            event.setData(ed);
                            oc.addFlowEvent(event);  

                        }
                    };
                    button.addSubmitListener(listener);
                    addAndInitChild(oc, button);

                    // Inserted at index 0; because the view button is then also inserted at 0, the
                    // final order is view, edit, the buttons already present, and unsert appended
                    // last.
                    buttons.add(0, button);
                    actionMenu.addSubmitListener(label, listener);
                }

                // Create the view button if READ permission on rmdId.
                if (cmServer.checkPermission(rmdId,
                        PermissionFactory.create("READ", rmdId), true)) {
                    OSubmitButton button = new OSubmitButton();
                    String label = 
                        LocaleUtil.format("cm.action.ViewTocEntry", messageBundle);

                    button.setLabel(label);
                    WidgetEventListener listener = new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent e) {                            
                            CMEvent event = new CMEvent(OViewTocEntryHolder.this);
                            EventData ed = EventDataUtil.createContentEventData("view", getTocEntryId());

                            event.setData(ed);
                            oc.addFlowEvent(event);  

                        }
                    };
                    button.addSubmitListener(listener);
                    addAndInitChild(oc, button);

                    buttons.add(0, button);
                    actionMenu.addSubmitListener(label, listener);
                }
            }

            // policyItemWidget must be non-null here; otherwise the exception is caught below and
            // the rest of preRender is skipped.
            ContentSessionImpl contentSession = (ContentSessionImpl) policyItemWidget.getContentSession();

            // Unsert is offered only when the session is not on a significant version and the
            // caller can write the container, not the entry.
            if (!contentSession.isSignificantVersion()) {
                // Create the unsert button if WRITE permission on the container.
                if (cmServer.checkPermission(containerId
                        ,PermissionFactory.create("WRITE", containerId)
                        ,true)) {
                    OSubmitButton button = new OSubmitButton();
                    String label = 
                        LocaleUtil.format(ActionNames.getBundleKey("unsert"), messageBundle);
                        
                    button.setLabel(label);
                    WidgetEventListener listener = new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent e) {
                            CMEvent event = new CMEvent(OViewTocEntryHolder.this);
                            EventData ed = EventDataUtil.createContentEventData("unsert", containerId);

                            // getIndex is read when the event fires, so the position sent is the
                            // current one; index 2 sends "2", which localRender shows as number 3.
                            ed.setValue("unsertPosition", "" + getIndex());
                            ed.setValue("unsertContentListName", 
                                            contentListName);

                            event.setData(ed);
                            oc.addFlowEvent(event);  
                        }
                    };
                    button.addSubmitListener(listener);
                    addAndInitChild(oc, button);

                    buttons.add(button);
                    actionMenu.addSubmitListener(label, listener);
                }
            }

            // The menu title is the name of the referred content, loaded through its policy by
            // content id.
            ContentId id = contentReference.getReferredContentId().getContentId();
            Policy policy = cmServer.getPolicy(id);
            actionMenu.setMenuTitle(policy.getContent().getName());
            
            if (_showCopyButton || _showCheckbox) {
                // Both builders fill the same ContentInfo in turn, the default one first and then
                // the resource one, and only its resource data is encoded into the clip.
                ContentInfoBuilder ciBuilder = new DefaultContentInfoBuilder();
                
                ContentInfo ci = new ContentInfo();
                
                ciBuilder.fillContentInfo(ci, id, policy, cmServer, cmServer.getCurrentCaller().getUserId(),
                        UIContextUtil.getUIContext(this), oc);
                
                ciBuilder = new ResourceInfoBuilder();
                
                ciBuilder.fillContentInfo(ci, id, policy, cmServer, cmServer.getCurrentCaller().getUserId(),
                        UIContextUtil.getUIContext(this), oc);

                String clip = JSClipEncoder.getDefaultEncoder().encodeClip(ci.getResourceData());

                if (_showCopyButton) {
                    // The clip is placed inside a double-quoted JavaScript string in the onclick
                    // handler.
                    _copyButton.setOnClick("JSClipboard.copyEncodedClip(\"" + clip + "\")");
                }
                if (_showCheckbox) {
                    // The checkbox value is the same encoded clip that the copy button copies.
                    _checkbox.setInitialValue(clip);
                }
            }
        } catch (Exception e) {
            // Any failure, including a permission check or policy lookup, is only logged; buttons
            // already added stay, and later steps such as the menu title and the clip are skipped.
            logger.logp(Level.WARNING, CLASS, "preRender",
                    "Could not prepare rendering", e);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        // Writes, in order: the number, the action menu, the checkbox, the tools div with the copy
        // button and action buttons, then the item widget.
        Device device = oc.getDevice();

        // Do we have an even line or not?
        String rowClass;
        if (getIndex() % 2 == 0) {
            rowClass = "even";
        } else {
            rowClass = "odd";
        }

        // Display number.
        if (getIndex() > -1) {
            device.println("<div class='number'>");
            device.println("" + (getIndex() + 1) + ".");
            device.println("</div>");
        }

        // Display action menu.
        if (showActionMenu) {
            device.println("<div class='actionMenu'>");
            actionMenu.render(oc);
            device.println("</div>");
        }

        if (_showCheckbox) {
            device.println("<div class='check'>");
            _checkbox.render(oc);
            device.println("</div>");
        }
        
        // The tools div is written when either the copy button or the action buttons are shown;
        // the copy button comes first inside it.
        if (_showCopyButton || showActionButtons) {
            device.println("<div class='tools'>");
            if (_showCopyButton) {
                _copyButton.render(oc);
                device.print("\n");
            }

            if (showActionButtons) {
    
                // Walks the buttons in the order preRender left them and casts each to OButton to
                // render it.
                for (Iterator buttonsIter = getButtonsIterator(); buttonsIter.hasNext();) {
                    ((OButton) buttonsIter.next()).render(oc);
                }
            }
            
            device.println("</div>");
        }
        // The item widget is rendered only if one is set; otherwise the entry has no content div.
        if (policyItemWidget != null) {
            device.println("<div class='content'>");
            policyItemWidget.render(oc);
            device.println("</div>");
        }
    }
}
