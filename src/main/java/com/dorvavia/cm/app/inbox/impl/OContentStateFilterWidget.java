/*
 * Inbox filter widget offering radio options all, offline and pending, shown according to policy
 * parameters. Clicking an option posts this widget's form through Ajax. The shared click listener
 * then decodes the radio group and lets the nearest enclosing inbox widget render its result.
 * createFilter returns a filter that reads the checked option each time it is asked, so the
 * current selection applies.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.inbox.InboxFilter;
import com.dorvavia.cm.app.inbox.OInboxFilterWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.ORadioButtonInput;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OContentStateFilterWidget extends OFieldPolicyWidget implements OInboxFilterWidget, Editor, Viewer {

    private static final String OPTION_ALL = "all";
    private static final String OPTION_PENDING = "pending";
    private static final String OPTION_OFFLINE = "offline";

    private ORadioGroup radioGroup;
    private final AjaxHelper ajaxHelper = new AjaxHelper();

    private List<OAjaxTrigger> triggers = new ArrayList<OAjaxTrigger>();

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Offline is shown unless the policy turns it off; pending is hidden unless the policy
        // turns it on.
        boolean showOfflineOption = PolicyUtil.getParameterAsBoolean("showOfflineOption", true, getPolicy());
        boolean showPendingOption = PolicyUtil.getParameterAsBoolean("showPendingOption", false, getPolicy());

        radioGroup = new ORadioGroup();
        addAndInitChild(oc, radioGroup);

        StandardAjaxEventListener onClickListener = ajaxHelper.createAjaxOnClickListener();
        // Links the listener to the nearest enclosing OInboxWidget; with none, clicks render no
        // result.
        ajaxHelper.addInboxResultWidgetAsRenderWidgetOnEvent(this, onClickListener);

        // All is always the first option.
        addRadioButtonWithListener(oc, onClickListener, "cm.state.all", OPTION_ALL);

        if (showOfflineOption) {
            addRadioButtonWithListener(oc, onClickListener, "cm.state.offline", OPTION_OFFLINE);
        }

        if (showPendingOption) {
            addRadioButtonWithListener(oc, onClickListener, "cm.state.pending", OPTION_PENDING);
        }

        // Starts with all selected, which accepts every item.
        radioGroup.setChecked(OPTION_ALL);

        // Decoding the radio group on the event updates the checked value before the filter reads
        // it.
        onClickListener.addDecodeWidget(radioGroup);

        showFieldset = false;
    }

    /**
     * Per option: a localized label, a click trigger that posts this widget's form, and
     * registration of the shared listener on the button. The trigger is kept so localRender can
     * output it.
     */
    private void addRadioButtonWithListener(OrchidContext oc,
            StandardAjaxEventListener onClickListener, String label, String option)
                    throws OrchidException {
        String offlineLabel = LocaleUtil.format(label, oc.getMessageBundle());
        ORadioButtonInput optionOffline = radioGroup.addOption(offlineLabel, option, oc);

        OAjaxTrigger trigger = new OAjaxTriggerOnEvent(optionOffline, JsEventTriggerType.CLICK);
        trigger.setFormPostSource(this);
        addAndInitChild(oc, trigger);

        getTree().registerAjaxEventListener(optionOffline, onClickListener);

        triggers.add(trigger);
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.println("<div class=\"cm-contentStateFilter\">");

        radioGroup.render(oc);

        // Triggers are rendered after the radio group, inside the same wrapper div.
        for (OAjaxTrigger trigger: triggers) {
            trigger.render(oc);
        }

        device.println("</div>");
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }

    /**
     * Creates an InboxFilter that filters based on if the content is pending, offline or not.
     * @return InboxFilter
     */
    public InboxFilter createFilter(OrchidContext oc) {
        return new InboxFilter() {

            public boolean accept(InboxInfo info) {
                // Read at each accept call, not at filter creation, so changing the option changes
                // later results.
                String checkedValue = radioGroup.getCheckedValue();

                // Offline keeps only items that are not online.
                if (OPTION_OFFLINE.equals(checkedValue)) {
                    return !info.isOnline();
                }

                // Pending keeps only pending items.
                if (OPTION_PENDING.equals(radioGroup.getCheckedValue())) {
                    return info.isPending();
                }

                // Any other value, including all or none, accepts the item.
                return true;
            }
        };
    }
}
