/*
 * Renders the static markup of a message area: an empty items box, plus close, previous and next
 * links with icons, all identified by fixed ids. It declares dorvavia-ui.js as its script
 * dependency and reports itself as an Ajax top widget.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;

public class OMessageArea extends OExtendedWidgetBase implements HasJSDependencies
{
    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        // The ids are fixed strings, so more than one instance on a page would repeat them.
        device.println("<div id='p_messageArea'>");
        device.println("<div id='p_messageAreaBox'>");

        // Written empty; nothing in this class adds items.
        device.println("<div id='p_messageAreaItems'>");

        device.println("</div>");

        device.println("</div>");

        device.println("<div id='p_messageAreaTools'>");

        device.println("<a id='p_closeMessageArea' href=\"#\">" +
            "<img src='images/icons/btn-close-messages.png'></a>");

        device.println("<a id='p_previousMessage' href=\"#\">" +
            "<img src='images/icons/arrow_up.png' /></a>");

        device.println("<a id='p_nextMessage' href=\"#\">" +
            "<img src='images/icons/arrow_down.png' /></a>");

        device.println("</div>");

        device.println("</div>");
    }

    /**
     * Looks up the widget registered under "messagearea" in the given widget's tree; the result is
     * not checked to be an OMessageArea.
     */
    public static OWidget getMessageAreaWidgetFromTree(OWidget widget)
    {
        return widget.getTree().getWidget("messagearea");
    }

    @Override
    public boolean isAjaxTopWidget()
    {
        return true;
    }

    @Override
    public String[] getJSScriptDependencies()
    {
        return new String[] { "script/dorvavia-ui.js" };
    }
}
