/*
 * Search expression matching content committed by the given user; transform hands it to the
 * Transformer's committed-by method, and toString gives a readable form.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

@PublicApi
public class CommittedBy extends ContentSearchExpression {

	public final UserId committedBy;

	public CommittedBy(UserId committedBy) {
		this.committedBy = committedBy;
	}

	public String toString() {
		return "committedBy " + committedBy;
	}

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformCommittedBy(this);
    }
	
}
