/*
 * Builds the base form template first, then adds the core script to the head widget registered
 * under the public id head.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;

public abstract class OWindowPage extends OTemplateFormPage
{
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		// Initialize the base template 
		initTemplate(oc);
		
		OJavaScript script = new OJavaScript();
		script.setSrc("script/dorvavia-core.js");
		
		OHead head;
		head = (OHead)getTree().getWidget("head");
		head.addJavaScript(oc,script, true);
	}
}
