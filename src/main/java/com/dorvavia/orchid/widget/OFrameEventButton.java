package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

// Button that fires an event to the container when clicked.
@PublicApi
public class OFrameEventButton extends OButton {
    /**
     * Set by setEventData and returned as the click handler; null until event data is set.
     */
    protected String jsFunctionCall;

    protected EventData eventData;

    public void initSelf(OrchidContext oc) throws OrchidException {
        // Initialize the button with the given event data if any
        super.initSelf(oc);
        // setEventData needs the tree's "javascript" widget, so data given before init is applied
        // here, after super.initSelf.
        if (eventData != null)
            setEventData(eventData);
    }

    /**
     * Define event data to be applied when the button has been initialized. If
     * no event data is specified the button will not work.
     */

    public void setEventDataToInit(EventData eventData) {
        this.eventData = eventData;
    }

    /**
     * Define the frame event to be fired on button click.
     *
     * @param eventData An event data object containing the event to be fired
     */

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
        // Null clears the stored data but leaves the earlier click call and its registered
        // function as they were.
        if (eventData != null) {
            // Register the encoded event function with the tree's script widget
            OJavaScriptFunction function = new OJavaScriptFunction();
            EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
            String jsFunctionDef = result.getJSS();
            jsFunctionCall = result.getJSC();
            String functionName = result.getFunctionName();
            function.setFunction(functionName, jsFunctionDef);
            // Requires a tree widget "javascript" that is an OJavaScript.
            OJavaScript script = (OJavaScript) getTree().getWidget("javascript");
            script.addFunction(function);
        }
    }

    public EventData getEventData() {
        return eventData;
    }

    // --------------------------------------------------------
    // ATTRIBUTES
    // --------------------------------------------------------

    public String getOnClick() {
        return jsFunctionCall;
    }

}
