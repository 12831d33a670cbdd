/*
 * Base list entry that pairs a ListEntry's name and id with the principal it stands for.
 * Subclasses read principalId directly to return a narrower id type.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.user.server.PrincipalId;

public abstract class PrincipalListEntry extends ListEntry {

	protected PrincipalId principalId;
	
	
	public PrincipalListEntry(PrincipalId principalId, String name,
			String id) {
		super(name, id);
		this.principalId = principalId;
	}

        /**
         * Returns the id of this principalListEntry
         */
        public PrincipalId getPrincipalId() {
            return principalId;
        }
	
}
