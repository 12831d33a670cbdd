// Stand-in for the product's EJB user back end (not in this project): a registered login of UserSecurityHandlerStub.
package com.dorvavia.ejb.user.stub;

import com.dorvavia.ejb.user.UserRegistrationInfo;

/**
 * A login name with its password hash and login statistics; handed out as a copy.
 */
public class RegisteredUser
    implements UserRegistrationInfo
{
    private static final long serialVersionUID = 1L;

    String loginName;
    String passwordHash;
    long regTime;
    long lastLoginTime;
    int numLogins;
    boolean active = true;

    RegisteredUser copy()
    {
        RegisteredUser copy = new RegisteredUser();
        copy.loginName = loginName;
        copy.passwordHash = passwordHash;
        copy.regTime = regTime;
        copy.lastLoginTime = lastLoginTime;
        copy.numLogins = numLogins;
        copy.active = active;
        return copy;
    }

    public String getHashedPassword()
    {
        return passwordHash;
    }

    public long getRegistrationTime()
    {
        return regTime;
    }

    public long getLastLoginTime()
    {
        return lastLoginTime;
    }

    public int getNumberOfLogins()
    {
        return numLogins;
    }

    public boolean isLDAPUser()
    {
        return false;
    }

    public boolean isActive()
    {
        return active;
    }

    public String toString()
    {
        return "RegisteredUser{loginName=" + loginName + ",registrationTime=" + regTime + ",lastLoginTime="
            + lastLoginTime + ",numberOfLogins=" + numLogins + ",isActive=" + active + "}";
    }
}
