/*
 * Management interface with four int call counters, one for each kind of user lookup.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface UserFactoryMBean {
    public int getNumCallsToGetUserByUserId();

    public int getNumCallsToGetUserByLoginName();

    public int getNumCallsToGetUser();

    public int getNumCallsToGetLoggedInUser();
}
