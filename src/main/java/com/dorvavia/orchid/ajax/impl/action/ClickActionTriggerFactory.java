/*
 * Builds a click-driven AJAX round trip from two independent halves: a client trigger on the
 * click-area widget that posts the form-post widget, and a server listener registered on the
 * listener widget that passes each ClickEvent to the Clickable and then re-renders the update
 * widgets. createAndConnectTrigger creates the trigger first and then connects the listener. The
 * two halves share no state, and only the trigger is returned to the caller.
 */
package com.dorvavia.orchid.ajax.impl.action;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.StandardAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.util.List;

/**
 * A factory that creates a trigger that will trigger when the user clicks on the
 * trigger widget, send the form post source as parameter and connects an event
 * that triggers when a button-click event is received.
 *
 */
public class ClickActionTriggerFactory
{
    public OAjaxTrigger createAndConnectTrigger(OWidget clickAreaWidget,
        OWidget formPostWidget, OWidget listnerWidget,
        final Clickable clickable, List<OWidget> updateWidgets)
        throws OrchidException
    {
        OAjaxTrigger trigger = createTrigger(clickAreaWidget, formPostWidget);

        connectEvent(listnerWidget, clickable, updateWidgets);

        return trigger;
    }

    /**
     * Protected so that a subclass can change how the trigger is built, while the listener wiring
     * in connectEvent stays private.
     */
    protected OAjaxTrigger createTrigger(OWidget clickAreaWidget, OWidget formPostWidget)
        throws OrchidException
    {
        OAjaxTrigger ajaxTriggerOnClick =
            new OAjaxTriggerOnEvent(clickAreaWidget, JsEventTriggerType.CLICK);

        ajaxTriggerOnClick.setFormPostSource(formPostWidget);
        // The same singleton hook is used for every trigger this factory creates, so all of them
        // show the same busy indicator.
        ajaxTriggerOnClick.setLifecycleHookFactory(StandardAjaxBusyIndicator.getInstance());

        return ajaxTriggerOnClick;
    }

    private void connectEvent(OWidget listenerWidget, final Clickable clickable,
        List<OWidget> updateWidgets)
        throws OrchidException
    {
        StandardAjaxEventListener listener =
            new StandardAjaxEventListener() {
                public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
                {
                    // Only ClickEvent instances are accepted, which is what keeps the cast in
                    // processEvent from failing.
                    return e instanceof ClickEvent;
                }

                public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
                    throws OrchidException
                {
                    clickable.onClick(oc, (ClickEvent) e);

                    // No JSCallback is returned; the client update comes from the render widgets
                    // added below.
                    return null;
                }
            };

        // Each update widget gets the default swap-inner-HTML renderer. An empty list registers a
        // listener that renders nothing, and a null list throws before registration.
        for (OWidget widget : updateWidgets)
        {
            listener.addRenderWidget(widget);
        }

        listenerWidget.getTree().registerAjaxEventListener(listenerWidget,
            listener);
    }

}
