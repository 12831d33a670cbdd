/*
 * Renders one entry of a window listing: a div titled with the window id, then the window's
 * creation time as HH:mm:ss, then one of three endings. If the listed window belongs to a
 * different session than the current request, a move link is rendered. If it is in the same
 * session but is not the requesting window, an Open link to that window's state URL is written;
 * otherwise the text (this window) appears. setWindowState has to be called before rendering,
 * since the window state is read without a null check.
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
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.SessionUtil;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.io.IOException;

public class OWindowInfo extends OWidgetBase
{
    private WindowStateImpl windowState;
    private OSubmitLink moveStateButton;
    private ThreadLocalDateFormat dateFormat;
    
    public OWindowInfo()
    {
    }
    
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        moveStateButton = new OSubmitLink();
        moveStateButton.setLabel("Move to this session");
        // The link is added as a child during init, although it is rendered only for windows of
        // another session.
        addAndInitChild(oc, moveStateButton);
        moveStateButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e)
            {
                // Moving the window state is not performed
            }
        });
        // The time format is obtained once at init and reused on every render; the policy server
        // passed to the factory may be null.
        dateFormat = getDateFormat(oc, "HH:mm:ss");
    }
    
    public void setWindowState(WindowStateImpl windowState)
    {
        this.windowState = windowState;
    }

    public void localRender(OrchidContext oc) throws IOException,
            OrchidException
    {
        Device device = oc.getDevice();
        WindowStateImpl thisWindow =
            (WindowStateImpl)
                (((OrchidContextImpl)oc).getWindowState());
            
        device.println("<div title='" +
                windowState.getWindowId() + "'>");

        device.print("Window created ");
        device.print(dateFormat.format(windowState.getCreationDate()));
        device.print(" ");
        
        SessionStateImpl currentSessionState =
            (SessionStateImpl)
            ((OrchidContextImpl)oc).getSessionState();
        
        SessionStateImpl windowSessionState =
            windowState.getSessionState();
        
        // Sessions are compared by identity, not equality, so only the very same state object
        // counts as the current session; the window check below works the same way.
        if (currentSessionState != windowSessionState)
        {
            moveStateButton.render(oc);
        }
        else
        {
            if (thisWindow != windowState)
            {
                String openURL =
                    SessionUtil.getOpenWindowStateURL(oc, windowState);
                
                // target='_top' makes the link load in the whole browser window rather than inside
                // a frame.
                device.println("<a href='" +
                        openURL +
                        "' target='_top'>" +
                        "Open" +
                        "</a>");
            }
            else
            {
                device.println("(this window)");
            }
        }
        
        device.println("</div>");
    }

    /**
     * Looks the CmClient up as an application component and returns null when that lookup fails
     * with an ApplicationException.
     */
    private PolicyCMServer getPolicyCMServer(OrchidContext oc)
    {
        try {
            CmClient cmClient = (CmClient) InternalApplicationUtil.getApplicationComponent(oc.getApplication(), CmClient.class);
            return cmClient.getPolicyCMServer();
        } catch (ApplicationException e) {
            return null;
        }
    }

    private ThreadLocalDateFormat getDateFormat (OrchidContext oc, String pattern)
    {
        return new DateFormatFactory(getPolicyCMServer(oc)).getDateFormat(pattern, oc);
    }
}
