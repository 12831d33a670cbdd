/*
 * Renders search result items as a vertical list whose rows alternate even and odd classes, adds
 * an omitted-results message when the result is incomplete, then runs a script that enables drag
 * and drop from the list into sortable .toc.ui-sortable areas.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.search.searchwidget.OResultRenderer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OSimpleListRenderer extends OResultRenderer {
	
	public OSimpleListRenderer(OPagedContentSequence.ItemFactory itemFactory) {
		super(itemFactory);
	}
	
	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        // The id, prefixed with "ssv-", ties the wrapper div to the selector in the drag-drop
        // script.
        String renderId = getCompoundId();
        
        device.println("<div class='simpleSearchView' id='ssv-" + renderId + "'>");
        
        // The first row is even; after the loop i equals the item count.
        int i = 0;

        for (OWidget item : resultItems) {
        	device.println("<div class=\"simpleSearchResultItem "+ (i++ % 2 == 1 ? "odd" : "even") + "\">");           
            item.render(oc);        
            device.println("</div>");
        }
        
        if(isIncomplete()) {
        	// The message row continues the alternation, so with 3 items it gets odd.
        	device.println("<div class=\""+ (i % 2 == 1 ? "odd" : "even") + "\">");           
            device.println(LocaleUtil.format("p.flowsearch.OmittedResults",oc. getMessageBundle()));
            device.println("</div>");
        }
        
        device.println("</div>");
        
        // Runs on document ready, so the wrapper div exists when drag and drop is set up.
        device.println("<script language='javascript'>" +
        			  "$().ready(function() {" + 
        				"Dorvavia.CustomSearch.initDragDrop('#ssv-" + renderId + "', '.toc.ui-sortable');" +
                      "});" + 
                   "</script>");

    }

}
