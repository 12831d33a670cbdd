/*
 * Lays out child column widgets as one HTML table row. getValidColumns keeps only the children
 * accepted by isValidPolicyWidget, which are OColumnLayoutWidget instances unless a subclass
 * overrides it. localRender writes one cell per column, with a spacer cell between neighbours.
 * Nothing is written when the widget is hidden or has no valid columns.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@PublicApi
public class OColumnHolderLayoutWidget extends OLayoutWidget {
	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		
		if (isHidden())
			return;
		
		Device device = oc.getDevice();
	
		List columnWidgets = getValidColumns();
	
		if (columnWidgets.size() > 0) {
			device.println("<table width='100%' class='");
			device.print("columnholder ");
			device.print(getLayoutName());
			device.print("'>");
			device.println("<tr valign='top'>");
			
			for (Iterator i = columnWidgets.iterator(); i.hasNext();) {
				OColumnLayoutWidget layout = (OColumnLayoutWidget) i.next();
				
				int width = layout.getWidth();
				boolean relative = layout.isWidthRelative();
				
				// A negative width means unset and gives an equal percentage share by integer
				// division. With 3 columns each gets 33%, so the cells total 99%.
				if (width < 0) {
					width = 100 / columnWidgets.size();
					relative = true;
				}
				
				device.println("<td width='"
							+ width
							+ (relative ? "%" : "")
							+ "'>");
				
				layout.render(oc);
				device.println("</td>");
				
				// The spacer cell goes only between columns, never after the last one.
				if (i.hasNext()) {
					device.println("<td>&nbsp;</td>");
				}
			}
			
			device.println("</tr>");
			device.println("</table>");
		}
	}

	protected List getValidColumns() {
		List list = new LinkedList();
		
		for (Iterator i = getChildPolicyWidgets(); i.hasNext();) {
			OPolicyWidget opw = (OPolicyWidget) i.next();
			
			if (isValidPolicyWidget(opw))
				list.add(opw); 
		}
		
		return list;
	}
	
	protected boolean isValidPolicyWidget(OPolicyWidget opw) {
		return opw instanceof OColumnLayoutWidget;
	}
}
