package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Wrapper to FCKEditor.
 * 
 * The name of the FCKEditor instance is stored to allow for retrieval of
 * the instance that this widget controls.
 *
 */
@PublicApi
public abstract class JSFCKEditorWidget extends JSWidget {

	/**
	 * A concrete subclass must still supply isEmpty, copy and clipEvent.
	 */
	@Override
	public void initSelf() { }
	
	String fckEditorInstanceName;
	
	/**
	 * The editor comes back as a plain Object, so callers must cast it themselves.
	 */
	public Object/*FCKEditor*/ getFCKEditorInstance() { return null; }
	
	@Override
	public boolean validateClip(JSClip clip) { return false; }  
	
	@Override
	public void paste(JSClip clip) { }  
	
}
