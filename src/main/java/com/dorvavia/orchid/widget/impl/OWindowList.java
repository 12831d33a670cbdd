/*
 * Lists every window of a session by rebuilding, before each render, one OWindowInfo child per
 * window id held in the session state.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.util.Iterator;

public class OWindowList extends OWidgetBase
{
    SessionStateImpl sessionState = null;

    public void setSessionState(SessionStateImpl sessionState)
    {
        this.sessionState = sessionState;
    }

    public void preRender(OrchidContext oc) throws OrchidException
    {
        // Old children are dropped first, so windows closed since the last render are not kept and
        // none are listed twice.
        discardAllChildren();

        // Without an explicit session, the request's session is used and stored in the field, so
        // later renders keep listing that same session.
        if (sessionState == null)
        {
            sessionState =
                (SessionStateImpl)
                ((OrchidContextImpl) oc).getSessionState();
        }

        Iterator keyIter = sessionState.getWindowStateIds();

        while (keyIter.hasNext())
        {
            String windowId = (String) keyIter.next();
            WindowStateImpl windowState =
                sessionState.getWindowState(windowId);
            OWindowInfo windowInfo = new OWindowInfo();
            windowInfo.setWindowState(windowState);
            addAndInitChild(oc, windowInfo);
        }
    }
}
