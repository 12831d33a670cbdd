/*
 * Text output widget that overrides initSelf, copy and isEmpty but not paste. paste, validateClip
 * and clipEvent stay abstract, so subclasses must still supply them.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard implementation of a widget that supports copy.
 *
 */
@PublicApi
public abstract class JSTextOutputWidget extends JSWidget {

	@Override
	public void initSelf() { }
	
	@Override
	public JSClip copy() { return null; }  
	
	@Override
	public boolean isEmpty() { return false; }	
}
