/*
 * Icon widget that overrides initSelf and copy and keeps an image element. isEmpty, paste,
 * validateClip and clipEvent stay abstract for subclasses.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard icon with Content details.
 *
 */
@PublicApi
public abstract class JSContentInfoIcon extends JSWidget {

	@Override
	public void initSelf() { }
	
	@Override
	public JSClip copy() { return null; }  
	
	Object/*HTMLImageElement*/ img;
	
}
