/*
 * Lays out a group's children side by side in one table row, keeping the group's fieldset, heading
 * and toggle handling and replacing only renderChildren, which here renders every child without
 * checking visibility.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;

@PublicApi
public class OHorizontalGroupLayoutWidget
    extends OGroupLayoutWidget
{
    public OHorizontalGroupLayoutWidget()
    {
        // Becomes the default fieldset class used by the group's initSelf unless the layout sets
        // fieldsetClass.
        setFieldsetClass("group horizontal");
    }
    
    protected void renderChildren(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        Iterator children = getChildPolicyWidgets();
        
        // No table is written when there are no children.
        if(children.hasNext()) {
            device.println("<table border='0'>");
            device.println("<tr valign='top'>");
            
            while(children.hasNext()) {
                OPolicyWidget child = (OPolicyWidget)children.next();
            
                device.println("<td>");
                child.render(oc);
                device.println("</td>");
                
                // A spacer cell goes only between children, so three children give five cells.
                if(children.hasNext())
                    device.println("<td>&nbsp;</td>");
            }
            
            
            device.println("</tr>");
            device.println("</table>");
        }
    }
}
