/*
 * Base for widgets that render a page of search result items. It holds the item factory and a copy
 * of the item widgets given through setResultItems, and it offers an incomplete flag and a release
 * hook that subclasses may override.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.util.ArrayList;
import java.util.List;

public abstract class OResultRenderer extends OWidgetBase{
	private OPagedContentSequence.ItemFactory itemFactory;
	/**
	 * This stays null until setResultItems is called, and subclasses iterate over it when
	 * rendering.
	 */
	protected List<OWidget> resultItems;
	private boolean isIncomplete;

	
	public OResultRenderer(OPagedContentSequence.ItemFactory itemFactory) {
		this.itemFactory = itemFactory;
	}
	
	public OPagedContentSequence.ItemFactory getItemFactory() {
		return itemFactory;
	}
	
	public void setResultItems(List<OWidget> resultItems) {
		// The list is copied, so later changes to the caller's list do not affect rendering.
		this.resultItems = new ArrayList<OWidget>(resultItems);
	}
	
	public boolean isIncomplete() {
		return isIncomplete;
	}
	
	public void setIncomplete(boolean isIncomplete) {
		this.isIncomplete = isIncomplete;
	}
	
	/**
	 * The default does nothing. OListRenderer overrides it to clear its sort and search again.
	 */
	public void release(OrchidContext oc) throws OrchidException {
	}
}
