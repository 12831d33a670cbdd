/*
 * Text area widget that overrides initSelf, copy, paste and isEmpty. validateClip and clipEvent
 * from JSWidget remain abstract, so a concrete subclass must still decide which clips it accepts.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard implementation of a widget that supports copy/paste.
 *
 */
@PublicApi
public abstract class JSTextAreaWidget extends JSWidget {

	@Override
	public void initSelf() { }
	
	@Override
	public JSClip copy() { return null; }  
	
	@Override
	public void paste(JSClip clip) {}  
	
	@Override
	public boolean isEmpty() { return false; }	
}
