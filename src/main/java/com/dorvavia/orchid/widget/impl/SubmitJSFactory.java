/*
 * Builds the JavaScript call that submits the form registered under the public id mainform on
 * behalf of a link; a form id f and a link id b1 give submitForm(document.f, document.f.b1, "x").
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.widget.OSubmitLink;

public class SubmitJSFactory {
	
	public String createSubmitFunction(OSubmitLink widget)
		throws OrchidException {
		
		OForm form = (OForm) widget.getTree().getWidget("mainform");
		
		String jsFunction = String.format(
				"submitForm(document.%s, document.%s.%s, \"x\")", 
				form.getPublicId(), 
				form.getPublicId(),
				widget.getCompoundId());

		return jsFunction;

	}
}
