package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.model.ContentSequenceModel;

/**
 * Interface for Results that also holds information about 
 * the offset of the result.
 */
public interface ResultWithOffset extends ContentSequenceModel.Result {

    /**
     * With the unfiltered hit total, this tells whether more results follow.
     */
    public int getEndHitNumber();

    public boolean isLastResult();

    public int getSize();
        
    public boolean isAbortedSearch();
}
