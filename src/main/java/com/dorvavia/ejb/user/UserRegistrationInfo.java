package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.UserInfo;

import java.io.Serializable;

/**
 * Serializable so it can be returned by value from the remote UserSecurityHandler bean.
 */
public interface UserRegistrationInfo extends Serializable, UserInfo {
    String getHashedPassword();

    long getRegistrationTime();

    long getLastLoginTime();

    int getNumberOfLogins();

    /**
     * This method is used to disinguish ought-to-be-internal accounts from external ones.
     */
    boolean isLDAPUser();

    boolean isActive();
}
