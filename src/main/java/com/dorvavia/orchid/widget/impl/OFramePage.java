/*
 * Abstract page base that, after initTemplate, fetches the "head" widget as an OHead. It adds the
 * core script file there, then an inline makeFrame call carrying the request handler URL as a
 * quoted string.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;

public abstract class OFramePage 
    extends OTemplateFormPage
{
    public void initSelf(OrchidContext orchidContext)
        throws OrchidException
    {
        initTemplate(orchidContext);
       
        // Depends on initTemplate having created a widget with public id "head"; otherwise the
        // cast or the addJavaScript calls fail.
        OHead head = (OHead) getTree().getWidget("head");
        
        OJavaScript script = new OJavaScript();
        script.setSrc("script/dorvavia-core.js");
        head.addJavaScript(orchidContext, script, true);

        OJavaScript script2 = new OJavaScript();
        script2.addScript("makeFrame('" +
        		orchidContext.getPathHandler().getRequestHandlerURL() + "');");
        head.addJavaScript(orchidContext, script2, true);	
    }
}
