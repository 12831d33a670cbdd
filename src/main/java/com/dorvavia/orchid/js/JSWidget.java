package com.dorvavia.orchid.js;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface JSWidget extends OWidget, HasJSDependencies
{
    /**
     * Get the name of the JS class that should be initialized for this widget instance
     * @throws OrchidException
     */
    public String getJSWidgetClassName()
        throws OrchidException;

    /**
     * Get friendly name "in naked Javascript funktion style",
     * e.g. fooBar does not contain any "."
     * @throws OrchidException
     */
    public String getFriendlyName()
        throws OrchidException;
    
    /**
     * Initialize initScript at top level (not in a function).
     * 
     * May be null if there is no need for initialization of the widget.
     * 
     * @throws OrchidException
     */
    public String getInitScript()
        throws OrchidException;
    
    /**
     * Each element is pasted verbatim into a JavaScript array literal. Strings must therefore
     * already be quoted, for example with JSWidgetUtil.toJSString.
     */
    public String[] getInitParams()
        throws OrchidException;
}
