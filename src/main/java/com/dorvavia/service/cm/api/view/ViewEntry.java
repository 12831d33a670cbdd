package com.dorvavia.service.cm.api.view;

import com.dorvavia.service.cm.api.RealContentId;

/**
 * A content version in a view: when it was put there and by whom.
 */
public interface ViewEntry
{
    public RealContentId getRealContentId();

    public long getViewTime();

    public String getInsertedBy();
}
