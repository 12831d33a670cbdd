/*
 * File manager widget that overrides initSelf, validateClip and paste, and holds arrays of
 * accepted suffixes and accepted resource types. isEmpty, copy and clipEvent remain abstract for
 * subclasses to supply.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard definition to paste files, for file managing.
 * 
 *
 */
@PublicApi
public abstract class JSFileManagerWidget extends JSWidget {
	
	@Override
	public void initSelf() { } 
	
	@Override
	public boolean validateClip(JSClip clip) { return false; }
	
	String[] acceptedSuffixes;
	
	String[] acceptedResourceTypes;
	
	@Override
	public void paste(JSClip clip) { }
	
}
