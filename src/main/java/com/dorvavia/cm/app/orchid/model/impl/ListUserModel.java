/*
 * A list model that loads nothing: updateEntries is empty, needRefresh is always false and init
 * ignores the context.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListModel;

public class ListUserModel extends ListModel {
    protected void updateEntries() { }
    
    protected boolean needRefresh() {
	return false;
    }

    public void init(OrchidContext oc) {
    }
}
