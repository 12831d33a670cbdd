package com.dorvavia.examples.orchid;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitInput;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * 
 * This Orchid widget renders a text input and a submit button. When you click
 * the button, the text output says "Hello <name>". The widget listens to
 * button press events, and sets the output text to a joined string of the
 * static text "Hello " and the text it finds in the text input widget
 * included in the composite.
 * 
 * References:
 * 
 * OWidgetBase.addAndInitChild
 * 
 * OSubmitInput.addSubmitListener
 * 
 * WidgetEventListener.processEvent
 * 
 * OSubmitInput.render
 * 
 * OTextInput
 * 
 * OTextInput.render
 * 
 * OTextOutput
 * 
 * OTextOutput.render
 * 
 */
@PublicApi
public class OHelloEvent extends OWidgetBase {
    private OTextInput textInput;
    private OTextOutput textOutput;
    private OSubmitInput submitInput;

    /**
     * All three children are created and added here before any render. localRender dereferences
     * every field, so it depends on initSelf having run first.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        textInput = new OTextInput();
        addAndInitChild(oc, textInput);

        textOutput = new OTextOutput();
        addAndInitChild(oc, textOutput);

        submitInput = new OSubmitInput();
        submitInput.setLabel("OK");
        addAndInitChild(oc, submitInput);

        // Greet the entered name when the button is pressed.
        submitInput.addSubmitListener(new WidgetEventListener() {
            @Override
            public void processEvent(OrchidContext orchidContext,
                    OrchidEvent event) {
                // The input is read when the event fires, not at init, so the greeting shows the
                // submitted text. An empty input gives just "Hello ".
                textOutput.setText("Hello " + textInput.getText());
            }
        });
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();

        device.println("<div>");

        device.print("What is your name? ");
        // The order of these calls is the page order: prompt, input, button, line break, then the
        // greeting.
        textInput.render(oc);
        submitInput.render(oc);

        device.println("<br />");

        textOutput.render(oc);

        device.println("</div>");
    }
}
