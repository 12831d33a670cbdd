/*
 * Shows a summary of one session state: its key as a tooltip, its creation time as HH:mm:ss, its
 * window-state count, a "(this session)" marker for the current request's session, and a list of
 * its windows. The date format comes from a DateFormatFactory built with the policy server of the
 * application's CmClient component. The window list is created once, in preRender, and reused on
 * later renders.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.io.IOException;

public class OSessionInfo extends OWidgetBase
{
    private SessionStateImpl sessionState;

    private OWindowList windowList = null;

    private boolean listWindows = true;

    private ThreadLocalDateFormat dateFormat;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        dateFormat = getDateFormat(oc, "HH:mm:ss");

    }

    /**
     * Must be set before preRender, because the window list receives the state present when it is
     * created and is not updated afterwards.
     */
    public void setSessionState(SessionStateImpl sessionState)
    {
        this.sessionState = sessionState;
    }

    public void preRender(OrchidContext orchidContext) throws OrchidException
    {
        if (listWindows && windowList == null)
        {
            windowList = new OWindowList();
            windowList.setSessionState(sessionState);
            addAndInitChild(orchidContext, windowList);
        }
    }

    public void localRender(OrchidContext orchidContext)
            throws IOException, OrchidException
    {
        Device device = orchidContext.getDevice();

        device.println("<div title='" + sessionState.getSessionKey() + "'>");
        device.println("Session created ");
        device.println(dateFormat.format(sessionState.getCreationDate()));

        device.println(" has " + sessionState.getNumberOfWindowStates()
                + " windows ");

        // Both casts require the context to be an OrchidContextImpl and its session state a
        // SessionStateImpl; otherwise a ClassCastException is thrown.
        SessionStateImpl currentSessionState = (SessionStateImpl) ((OrchidContextImpl) orchidContext)
                .getSessionState();

        // Reference comparison: the marker appears only when both refer to the same object.
        if (currentSessionState == sessionState)
        {
            device.print("(this session)");
        }

        if (listWindows && windowList != null)
        {
            windowList.render(orchidContext);
        }

        device.println("</div>");
    }

    /**
     * If the component lookup throws ApplicationException, null is returned and passed on to
     * DateFormatFactory.
     */
    private PolicyCMServer getPolicyCMServer(OrchidContext oc) {
        CmClient cmClient;
        try {
            cmClient = (CmClient) InternalApplicationUtil.getApplicationComponent(oc.getApplication(),
                    CmClient.class);
            return cmClient.getPolicyCMServer();
        } catch (ApplicationException e) {
            return null;
        }
    }

    private ThreadLocalDateFormat getDateFormat(OrchidContext oc, String pattern) {
        return new DateFormatFactory(getPolicyCMServer(oc)).getDateFormat(pattern, oc);
    }
}
