package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * This is a special class to define functions for javascript. The main
 * purpose is to enable usage of multiple widgets that require javascript
 * definitions, without duplicating the javascript code for each widget.
 * These should be added via OJavaScript#addFunction().
 */
@PublicApi
public class OJavaScriptFunction extends OWidgetBase {
    protected static String CLASS = OJavaScriptFunction.class.getName();

    private String functionName;

    private String function;

    /**
     * Sets the name and definition of the function.
     */
    public void setFunction(String functionName, String function) {
        this.functionName = functionName;
        this.function = function;
    }

    /**
     * Returns the functionName.
     */
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public void localRender(OrchidContext orchidContext) throws IOException {
        Device device = orchidContext.getDevice();
        device.println(function);
    }

}
