package com.dorvavia.orchid.js.client.resources;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.clipboard.JSMultiClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Widget for managing Resources.
 *
 */
@PublicApi
public abstract class JSResourceListWidget extends JSWidget {
	
	/**
	 * Only initSelf and paste are overridden. A concrete subclass must still supply isEmpty, copy,
	 * validateClip and clipEvent.
	 */
	@Override
	public void initSelf() { } 
	
	Object/*Map<int,String>*/ newItems;             // maps a flat position to an index for new items
	int itemCount;                                  // separate counter to allow correct unique index (to DOM id)
	Object/*HTMLNode*/ listDiv;                    // HTML container for items
	Object/*Map<int,String>*/ deletedItems;         // where removed items are stored
	JSMultiClip clipholder;                         // keeps copied resources
	
	
	@Override
	public void paste(JSClip clip) { }
	
	
	/**
	 * The index is an int, matching the int keys of newItems and deletedItems.
	 */
	public void deleteResource(int index) { }

}
