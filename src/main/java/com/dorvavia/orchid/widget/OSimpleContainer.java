package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Basic container to use instead of adding each child to an ODiv div. 
 * It renders its children inside a single div, optionally with a stylesheet class.
 */
@PublicApi
public class OSimpleContainer extends OWidgetBase
{
    private String stylesheetClass;
    
    public String getStylesheetClass()
    {
        return stylesheetClass;
    }
    
    public void setStylesheetClass(String stylesheetClass)
    {
        this.stylesheetClass = stylesheetClass;
    }
    
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        // A null or empty class leaves out the class attribute, so no empty class="" is written.
        Device device = oc.getDevice();

        device.print("<div");
        
        String stylesheetClass = this.stylesheetClass;
        
        if (stylesheetClass != null && stylesheetClass.length() > 0)
            device.print(" class=\"" + stylesheetClass + "\"");
        device.print(">");

        // Children render between the opening and closing tags, so the one div wraps all of them.
        renderChildren(oc);
        
        device.println("</div>");
    }
}
