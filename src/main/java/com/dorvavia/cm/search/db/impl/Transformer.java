package com.dorvavia.cm.search.db.impl;

import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.Minor;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;

/**
 * The transformer object used during transform to SQL of the search.
 */
public interface Transformer {
    /**
     * Transform a component value search.
     */
    public SearchExpression transformComponentValue(ComponentValue componentValue);

    /**
     * Transform a referring to search.
     */
    public SearchExpression transformReferringTo(ReferringTo referredTo);
    
    /**
     * Transform a major search.
     */
    public SearchExpression transformMajor(Major major);
    
    /**
     * Transform a minor search.
     */
    public SearchExpression transformMinor(Minor minor);

    /**
     * Transform a version search.
     */
    public SearchExpression transformVersion(Version version);
    
    /**
     * Transform a locked by search.
     */
    public SearchExpression transformLockedBy(LockedBy lockedBy);

    /**
     * Transform a committed by search.
     */
    public SearchExpression transformCommittedBy(CommittedBy committedBy);

    /**
     * Transform a committed time search.
     */
    public SearchExpression transformCommittedTime(CommittedTime committedTime);

    /**
     * Transform a sort order. 
     */
    public SearchExpression transformOrderByContentId(OrderByContentId orderByContentId);
}
