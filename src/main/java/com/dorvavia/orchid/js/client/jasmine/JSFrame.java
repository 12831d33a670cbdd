package com.dorvavia.orchid.js.client.jasmine;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * Helper class for storing widgets in a frame.
 * 
 * A frame is simply a set of widgets, that may have "same name" widgets in
 * other frames. 
 * 
 *
 */
@PublicApi
public abstract class JSFrame {
    /**
     * The name is public and mutable. Changing it does not rename the frame anywhere it is already
     * known.
     */
    public String name; // The string identity of the frame.
    /**
     * The two maps index the same widgets. An entry put into one needs its match in the other, or
     * lookup by ID and lookup by name disagree.
     */
    Map/*<String, JSWidget>*/ widgetsById; // a map from widget ID to widget.
    Map/*<String, JSWidget>*/ widgetsByName; // a map from widgets global name to widget
    
    public JSFrame(String name) { }
    
    public void addWidget(JSWidget widget) { }
    
    public JSWidget[] getWidgets() { return null; }
    
}
