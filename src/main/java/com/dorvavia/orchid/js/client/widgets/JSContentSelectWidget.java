/*
 * Content selector widget holding a hidden input, a text span and an icon, plus a sendFormOnPaste
 * flag and a list of accepted resource types. It overrides every abstract JSWidget method except
 * clipEvent. Its setValue takes the same contentId, name and iconSrc triple as
 * JSClipFactory.newContentRefClip and JSClipboard.copyContentRef.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard definition to copy and paste contents.
 * 
 *
 */
@PublicApi
public abstract class JSContentSelectWidget extends JSWidget {
	
	@Override
	public void initSelf() { } 
	
	Object/*HTMLInputNode*/ hidden;
	Object/*HTMLNode*/ textspan;
	Object/*HTMLImgNode*/ icon;
	
	@Override
	public JSClip copy() { return null;  }

	@Override
	public boolean validateClip(JSClip clip)  { return false; }  

	@Override
	public void paste(JSClip clip)  { } 
	
	@Override
	public boolean isEmpty() { return false;}

	boolean sendFormOnPaste;
	
	String[] acceptResourceTypes;
	
	public void setValue(String contentId, String name, String iconSrc) { } 

}
