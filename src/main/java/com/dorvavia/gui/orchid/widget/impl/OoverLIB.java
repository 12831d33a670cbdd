/*
 * Writes an empty, hidden, absolutely positioned div with id overDiv at z-index 1000, followed by
 * a script element that loads script/overlib.js; it holds no state.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OoverLIB extends OWidgetBase {

    public void localRender(OrchidContext oc) throws OrchidException, IOException 
    {
        Device device = oc.getDevice();

	    device.println("<div id='overDiv' style='position:absolute; visibility:hidden; z-index:1000;'>");
        device.println("</div>");
	    device.println("<script type='text/javascript' src='script/overlib.js'>");
	    device.println("<!-- overLIB (c) Sample Author -->");
	    device.println("</script>");
    }

}
