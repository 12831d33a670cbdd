package com.dorvavia.orchid.js.client.clipboard;

import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * 
 * Standard implementation of the clipboard widget.
 *
 */
@PublicApi
public abstract class JSClipboardWidget extends JSWidget { 

	Object clipview;
	Object clipicon;
	String tooltipPrefix;
	
	public static JSClipboardWidget getInstance() { return null; }
	
	/**
	 * Only initSelf and clipEvent are overridden here. A concrete subclass must still supply
	 * isEmpty, copy, paste and validateClip.
	 */
	@Override
	public void initSelf() { }
	
	// This is fired whenever the clipboard is updated.
	@Override
	public void clipEvent(JSClip clip) { }

	
    void rotateClipViewer() { }

}
