package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard definition to copy and paste lists of contents.
 * 
 * There is an option for marking a checkbox <input type="checkbox"> for each node.
 * 
 *
 */
@PublicApi
public abstract class JSContentListWidget extends JSWidget {
	
	/**
	 * A concrete subclass must still supply isEmpty and clipEvent.
	 */
	@Override
	public void initSelf() { } 
	
	@Override
	public boolean validateClip(JSClip clip) { return false; }
	
	Object/*Map<int,String>*/ newElems;      // maps a flat position to an index for new items
	int itemCount;                           // separate counter to allow correct unique index (to/from DOM id)
	Object/*HTMLNode*/ tocDiv;              // HTML TOC
	Object/*(scope,names,prefix)->String*/ refreshFunc;
	/**
	 * Java fields default to false, so buttons, checkboxes and sending the form stay off until
	 * initSelf sets them.
	 */
	boolean showCopyButtons;
	boolean showCheckboxes;
	boolean sendFormOnPaste;
	
	@Override
	public void paste(JSClip clip) { }
	
	/**
	 * This is a package-private helper, kept apart from the public paste entry point.
	 */
	void pasteClip(JSClip clip) { }
	
	/**
	 * This uses the same id, name and icon order as JSClipFactory.newContentRefClip.
	 */
	void createListEntry(int index, String newId, String newName, String newIcon) { }
	
	Object[] findCheckedItems(Object/*HTMLNode*/ node) { return null; }
	
	@Override
	public JSClip copy() { return null; }
	
}
