/*
 * Table widget built over a div node that overrides initSelf and copy. It adds a findCheckedItems
 * helper that takes a node. isEmpty, paste, validateClip and clipEvent remain abstract.
 */
package com.dorvavia.orchid.js.client.widgets;

import com.dorvavia.orchid.js.client.clipboard.JSClip;
import com.dorvavia.orchid.js.client.jasmine.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard definition to a copy list/table of contents.
 * 
 *
 */
@PublicApi
public abstract class JSContentSequenceTable extends JSWidget {

	@Override
	public void initSelf() { } 
	
	Object/*HTMLDivNode*/ div;
	
	@Override
	public JSClip copy() { return null;  }

	Object[] findCheckedItems(Object/*HTMLNode*/ node) { return null; } 

}
