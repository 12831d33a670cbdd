/*
 * Renders a category tree input so that each entry's default-action link fires a category
 * selection event for the clicked entry. The widget's compound id is given to the superclass
 * constructor and is also the target of the trigger script.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.cm.app.orchid.render.impl.ContentTreeSelectRenderer;
import com.dorvavia.cm.app.search.categorization.dimension.tree.input.OCategoryTreeInputWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.CategoryTreeSelectEvent;
import com.dorvavia.orchid.model.TreeEntry;

public class CategoryTreeSelectRenderer extends ContentTreeSelectRenderer implements Renderer {

	private final OCategoryTreeInputWidget _categoryTreeWidget;

	public CategoryTreeSelectRenderer(OCategoryTreeInputWidget categoryTreeInputWidget) throws OrchidException {
	    super(true, categoryTreeInputWidget.getCompoundId());
		_categoryTreeWidget = categoryTreeInputWidget;
	}
	
	@Override
	String getDefaultActionLinkStartTag(TreeEntry entry) throws OrchidException {
        String compoundId = _categoryTreeWidget.getCompoundId();

        CategoryTreeSelectEvent event = new CategoryTreeSelectEvent();
        event.setContentId(entry.getPersistentId());
        // Requests the opposite of the entry's current state, so a selected entry sends false and
        // an unselected one sends true.
        event.setShouldBeSelected(!entry.isSelected());
        return String.format("<a class='defaultAction' href='ignore' onclick='%s return false;'>",
                getTriggerScriptForEvent(compoundId, event));
    }
}
