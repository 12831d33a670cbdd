/*
 * Search expression matching content locked by a given user, or by anyone when the user is null,
 * which toString shows as <anybody>.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

@PublicApi
public class LockedBy extends ContentSearchExpression {

    public final UserId locker;

    /**
     * The no-argument form leaves locker null.
     */
    public LockedBy() {
        this(null);
    }

    public LockedBy(UserId locker) {
        this.locker = locker;
    }

    public String toString() {
        return "lockedBy " + ((locker != null) ? locker.toString():"<anybody>");
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformLockedBy(this);
    }
    
}
