/*
 * "Mine only" checkbox filter. When it is checked, only inbox items whose associated users include
 * the current user's login name are accepted. When it is unchecked, every item is accepted.
 * Clicking the checkbox posts the form via Ajax, which decodes the checkbox and re-renders the
 * inbox result widget. The checked state is read each time accept runs.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.inbox.InboxFilter;
import com.dorvavia.cm.app.inbox.OInboxFilterWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.user.server.User;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OMineOnlyFilterWidget extends OFieldPolicyWidget implements OInboxFilterWidget, Editor, Viewer {
    private static final Logger LOG = LogUtil.getLog();

    private OCheckbox checkbox;
    private OLabel checkboxLabel;
    private OAjaxTrigger ajaxTriggerOnClick;

    private final AjaxHelper ajaxHelper = new AjaxHelper();

    public OMineOnlyFilterWidget() {
    }
    
    public void initSelf(OrchidContext oc) throws OrchidException {

        checkbox = new OCheckbox();
        // Starts unchecked, so by default the filter accepts every item.
        checkbox.setChecked(false);
        checkbox.setStylesheetClass("cm-mineOnlyCheckbox");
        addAndInitChild(oc, checkbox);
        
        checkboxLabel = new OLabel();
        checkboxLabel.setText(LocaleUtil.format("cm.state.mineonly", oc.getMessageBundle()));
        checkboxLabel.setTargetId(checkbox.getName());
        checkboxLabel.setStylesheetClass("cm-mineOnlyCheckboxLabel");
        addAndInitChild(oc, checkboxLabel);

        // The listener decodes the checkbox, so its posted checked state is what accept reads.
        StandardAjaxEventListener onClickListener =
            ajaxHelper.createAjaxOnClickListener();
        ajaxHelper.addInboxResultWidgetAsRenderWidgetOnEvent(this, onClickListener);
        onClickListener.addDecodeWidget(checkbox);

        // Fires the Ajax request on the checkbox's click event.
        ajaxTriggerOnClick = new OAjaxTriggerOnEvent(checkbox, JsEventTriggerType.CLICK);
        ajaxTriggerOnClick.setFormPostSource(this);
        addAndInitChild(oc, ajaxTriggerOnClick);

        // Ties the click listener to the checkbox in the widget tree.
        getTree().registerAjaxEventListener(checkbox, onClickListener);

        this.showFieldset = false;
    }

    /**
     * Returns null if the login name cannot be read; the failure is logged only at FINE level.
     */
    private String getCurrentUserLoginName(OrchidContext oc) {
        String loginName = null;

        User user = DorvaviaApplication.getUser(oc);
        try {
            loginName = user.getLoginName();
        } catch (RemoteException e) {
            LOG.log(Level.FINE,"Failed to get the login name of the current user.", e);
        }

        return loginName;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {

        Device device = oc.getDevice();
        device.println("<div class=\"cm-mineOnlyFilter\">");
        checkbox.render(oc);
        checkboxLabel.render(oc);
        ajaxTriggerOnClick.render(oc);
        device.println("</div>");

    }

    public boolean isAjaxTopWidget() {
        return true;
    }

    /**
     * oc is captured, and the login name is looked up again for every item checked.
     */
    public InboxFilter createFilter(final OrchidContext oc) {
        return new InboxFilter() {

            public boolean accept(InboxInfo inboxInfo) {

                if (checkbox.isChecked()) {
                    List<String> associatedUsers =
                        inboxInfo.getAssociatedUsers();

                        // When the box is checked, an item with no associated users list is
                        // rejected.
                        if (associatedUsers != null) {
                            return associatedUsers.contains(getCurrentUserLoginName(oc));
                        }
                        else {
                            return false;
                        }
                }
                else {
                    return true;
                }
            }
        };
    }
}
