/*
 * Widget that registers a client-side poll event and, on each poll, re-renders its refresh
 * children only if one of them needs it. initSelf builds the poll script and a listener triggered
 * by poll events while needsRefresh is true. addRefreshChild adds each child as a render widget of
 * that listener. setRefreshInterval only takes effect if called before initSelf, and
 * addRefreshChild needs initSelf to have run, since the listener is created there.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.PollEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OValueWidgetImpl;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OAutoRefreshWidget extends OValueWidgetImpl implements OptionalRefresh {

    private static final long serialVersionUID = 1L;
    private OJavaScript javaScript;
    private StandardAjaxEventListener eventListener;
    /**
     * Read only when initSelf formats the poll script; changing it later does not alter the
     * registered poll.
     */
    private int refreshInterval = 60000;
    private List<OWidget> refreshChildren = new ArrayList<OWidget>();

    @Override
    @SuppressWarnings("serial")
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        javaScript = new OJavaScript();
        // The compound id ties the client poll to this widget, and the interval is formatted in as
        // a number.
        javaScript.addScript(String.format("addPollEvent(\"%s\", %s, null, null, null, null, true)", getCompoundId(), refreshInterval));

        eventListener = new StandardAjaxEventListener() {

            @Override
            public JSCallback processEvent(OrchidContext oc, AjaxEvent event) throws OrchidException {
                return null;
            }

            @Override
            public boolean triggeredBy(OrchidContext oc, AjaxEvent event) {
                // Combines the event type with needsRefresh, so polls with nothing to update
                // trigger no render.
                return event instanceof PollEvent && OAutoRefreshWidget.this.needsRefresh();
            }
        };

        // The listener is registered on this widget, so its polls reach it.
        getTree().registerAjaxEventListener(this, eventListener);

        addAndInitChild(oc, javaScript);
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        super.localRender(oc);

        // The poll script is rendered after the widget's own output.
        javaScript.render(oc);
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }

    /**
     * True as soon as any child does not implement OptionalRefresh or reports needing refresh;
     * false when there are no children. E.g. children [quiet OptionalRefresh, plain widget] give
     * true at the second child.
     */
    public boolean needsRefresh() {
        Iterator<OWidget> childrenIterator = getRefreshChildren();
        while (childrenIterator.hasNext()) {
            OWidget child = childrenIterator.next();

            if (!(child instanceof OptionalRefresh)) {
                return true;
            }

            OptionalRefresh ch = (OptionalRefresh)child;

            if (ch.needsRefresh()) {
                return true;
            }
        }

        return false;
    }

    private Iterator<OWidget> getRefreshChildren() {
        return refreshChildren.iterator();
    }

    /**
     * Initializes the child, adds it as a render widget of the poll listener, and includes it in
     * needsRefresh checks. eventListener must already exist from initSelf.
     */
    public void addRefreshChild(OWidget refreshChild, OrchidContext oc) throws OrchidException {
        addAndInitChild(oc, refreshChild);
        eventListener.addRenderWidget(refreshChild);

        refreshChildren.add(refreshChild);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
