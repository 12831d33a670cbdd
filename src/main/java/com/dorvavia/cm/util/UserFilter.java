package com.dorvavia.cm.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.User;

/** 
 * A filter for use with methods listing users.
 * 
 */
@PublicApi
public interface UserFilter {
    /**
     * Returns true to keep the user in the listing.
     */
    public boolean accept(User user);
}
