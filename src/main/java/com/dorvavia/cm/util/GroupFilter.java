package com.dorvavia.cm.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Group;

/** 
 * A filter for use with methods listing groups.
 * 
 */
@PublicApi
public interface GroupFilter {
    /**
     * Returns true to keep the group in the listing.
     */
    public boolean accept(Group group);
}
