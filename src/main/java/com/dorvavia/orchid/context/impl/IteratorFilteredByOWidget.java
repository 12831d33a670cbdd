package com.dorvavia.orchid.context.impl;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.IteratorFiltered;

import java.util.Iterator;

/**
 * Passes only elements that are OWidgets equal to filterWidget.
 */
public class IteratorFilteredByOWidget extends IteratorFiltered {
	protected OWidget filterWidget ;

    /**
     * Creates a IteratorFilteredByOWidget with an iterator iter which filters on the
     * OWidget filterWidget.
     *
     * @param iter Iterator to filter.
     * @param filterWidget OWidget to use in the filtering.
     */
    public IteratorFilteredByOWidget(Iterator iter, OWidget filterWidget) {
		super(iter);
		this.filterWidget = filterWidget;
	}

    /**
     * Tests an Object to see if it is a OWidget and equal to the filter OWidget.
     *
     * @param obj Object to test.
     * @return true if the Object is a OWidget and equals to the filter OWidget, else return false.
     */
	public boolean isAllowed(Object obj) {
		if(obj == null){
			return false;
		}

		if (!(obj instanceof OWidget)) {
			return false;
		}

        try {
            // Any exception from equals, including one caused by a null filterWidget, counts as
            // not allowed rather than ending the iteration.
            return filterWidget.equals(obj);
        } catch (Exception e) {
            return false;
        }
	}
}
