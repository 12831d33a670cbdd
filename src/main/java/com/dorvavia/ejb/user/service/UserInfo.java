package com.dorvavia.ejb.user.service;

/**
 * Read-only user data; UserRegistrationInfo extends this and adds Serializable.
 */
public interface UserInfo {

    String getHashedPassword();

    long getRegistrationTime();

    long getLastLoginTime();
    int getNumberOfLogins();

    /**
     * Determines if the user is an LDAP user, i.e. not using the local password and belonging
     * to an external directory.
     */
    boolean isLDAPUser();

    boolean isActive();

}
