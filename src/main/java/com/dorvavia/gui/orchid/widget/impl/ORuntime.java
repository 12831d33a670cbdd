/*
 * Shows the JVM's memory figures with two submit buttons: one requests garbage collection and one
 * has a listener that does nothing. Both buttons are created and added in initSelf, then rendered
 * explicitly inside the figures' div.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OSubmitButton;

import java.io.IOException;

public class ORuntime extends OExtendedWidgetBase
{
    private Runtime runtime;
    private OSubmitButton gcButton;
    private OSubmitButton refreshButton;

    @Override
    public void initSelf(OrchidContext orchidContext)
        throws OrchidException
    {
        // The Runtime instance is kept for both the gc listener and localRender.
        runtime = Runtime.getRuntime();
        gcButton = new OSubmitButton();
        gcButton.setLabel("Garbage collect");
        gcButton.addSubmitListener(new WidgetEventListener()
        {
            @Override
            public void processEvent(OrchidContext oc, OrchidEvent event)
            {
                // Each gc call only asks the JVM to collect. Three calls in a row give it more
                // chances, with no guarantee that any memory is freed.
                runtime.gc();
                runtime.gc();
                runtime.gc();
            }
        });
        addAndInitChild(orchidContext, gcButton);
        refreshButton = new OSubmitButton();
        refreshButton.setLabel("Refresh");
        // Empty listener. The figures are read afresh on every localRender, so a render after the
        // submit already shows current numbers.
        refreshButton.addSubmitListener(new WidgetEventListener()
        {
            @Override
            public void processEvent(OrchidContext oc, OrchidEvent event)
            {

            }
        });
        addAndInitChild(orchidContext, refreshButton);
    }

    @Override
    public void localRender(OrchidContext orchidContext)
        throws IOException, OrchidException
    {
        Device device = orchidContext.getDevice();
        long free = runtime.freeMemory();
        long total = runtime.totalMemory();
        long max = runtime.maxMemory();
        // Memory in use within the current heap: total 268435456 and free 100000000 give 168435456
        // bytes.
        long allocated = total - free;
        device.println("<div>");
        device.println("Free memory: "+free + " bytes");
        device.println("<br/>");
        device.println("Total memory: "+total + " bytes");
        device.println("<br/>");
        device.println("Max memory: "+max + " bytes");
        device.println("<br/>");
        device.println("Total - free memory: "+allocated + " bytes");
        device.println("<br/>");
        gcButton.render(orchidContext);
        refreshButton.render(orchidContext);
        device.println("</div>");
    }
}
