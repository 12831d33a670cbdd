/*
 * UserId that also carries a login name; the id string goes to the UserId constructor.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.user.server.UserId;

public class LdapUserId
    extends UserId
{
    private String loginName;

    public LdapUserId(String userIdString, String loginName)
    {
        super(userIdString);
        this.loginName = loginName;
    }

    public String getLoginName()
    {
        return loginName;
    }
}
