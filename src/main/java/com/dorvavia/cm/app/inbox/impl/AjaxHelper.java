package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.ChangeEvent;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

/**
 * Helper creating the Ajax event listeners used by the inbox widgets.
 *
 */
public class AjaxHelper {

    /** Create an event listener triggered by click events, e.g. on the
     * pending/offline/all radio group of the inbox.
     */
    public StandardAjaxEventListener createAjaxOnClickListener() {
        // The listener does no work when it fires and returns no callback. It only selects click
        // events; the widgets attached to it decide what is decoded and re-rendered.
        return new StandardAjaxEventListener() {

            @Override
            public JSCallback processEvent(final OrchidContext oc, final AjaxEvent event)
                    throws OrchidException {
                return null;
            }

            @Override
            public boolean triggeredBy(final OrchidContext oc, final AjaxEvent event) {
                return event instanceof ClickEvent;
            }
        };
    }

    /**
     * Same as the click listener, but it fires on change events only.
     */
    public StandardAjaxEventListener createAjaxOnChangeListener() {
        return new StandardAjaxEventListener() {

            @Override
            public JSCallback processEvent(final OrchidContext oc, final AjaxEvent event)
                    throws OrchidException {
                return null;
            }

            @Override
            public boolean triggeredBy(final OrchidContext oc, final AjaxEvent event) {
                return event instanceof ChangeEvent;
            }
        };
    }

    /** Let the nearest enclosing inbox widget render its result when the
     * event listener is triggered.
     */
    public void addInboxResultWidgetAsRenderWidgetOnEvent(OWidget widget,
            StandardAjaxEventListener eventListener) {

        OWidget parent = widget.getParent();

        // Walk up the parent chain until an inbox widget is found or the root is passed.
        while ((parent != null) && !(parent instanceof OInboxWidget)) {
            parent = parent.getParent();
        }

        // Without an enclosing inbox widget the call does nothing, and the event re-renders no
        // result.
        if (parent != null) {
            ((OInboxWidget)parent).renderResultOnEvent(eventListener);
        }
    }
}
