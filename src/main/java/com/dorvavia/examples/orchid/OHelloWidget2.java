/*
 * Renders a greeting by giving the text to an OTextOutput child and wrapping that child's output
 * in heading tags.
 */
package com.dorvavia.examples.orchid;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * 
 * This Orchid widget prints the text "Hello World!" in an html h1 tag.
 * 
 * References:
 * 
 * OWidgetBase.initSelf
 * 
 * OWidgetBase.addAndInitChild
 * 
 * OTextOutput.setText
 * 
 * OWidgetBase.localRender
 * 
 * OTextOutput.render
 * 
 */
@PublicApi
public class OHelloWidget2 extends OWidgetBase {
    private OTextOutput textOutput;

    /**
     * Builds the child once and fixes its text here, so localRender only draws it and can only run
     * after this init.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        textOutput = new OTextOutput();
        addAndInitChild(oc, textOutput);

        textOutput.setText("Hello World!");
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();

        // Device output is written in call order, so the child must render between the opening and
        // closing tags.
        device.print("<h1>");
        textOutput.render(oc);
        device.print("</h1>");
    }
}
