/*
 * Button widget that keeps a state string and an image element, and exposes activate and
 * inactivate as its public switches.
 */
package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Button indicating if the widget can be copied or not.
 * 
 *
 */
@PublicApi
public abstract class JSCopyButtonWidget extends JSWidget { 

	/**
	 * This is the only JSWidget override here, so isEmpty, copy, paste, validateClip and clipEvent
	 * stay abstract and a concrete subclass must supply them.
	 */
	@Override
	public void initSelf() { }
	
	String state;
	static final String STATE_ACTIVE = "";
	static final String STATE_INACTIVE = "";
	
	Object/*HTMLImageElement*/ imgTag;
	
	
	
	static final String COPY_IMG = "";
	static final String COPY_DEPRESSED_IMG = "";
	static final String COPY_INACTIVE_IMG = "";
	
	public void activate() { } 	
	
	public void inactivate() { } 
	
	
}
