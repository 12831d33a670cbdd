/*
 * Serializable value holder for a user's registration record: password hash, registration and
 * last-login times, login count, and the LDAP and active flags. The fields are package-private and
 * have no setters, so only code in this package can fill them.
 */
package com.dorvavia.ejb.user;

public class UserRegistrationInfoImpl
    implements UserRegistrationInfo
{
    static final long serialVersionUID = -988702729078068237L;

    String passwordHash;
    long regTime;
    long lastLoginTime;
    int numLogins;
    boolean isLdapUser;
    boolean isActive;

    public String getHashedPassword() {
        return passwordHash;
    }

    public long getRegistrationTime() {
        return regTime;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public int getNumberOfLogins() {
        return numLogins;
    }

    public boolean isLDAPUser() {
        return isLdapUser;
    }

    public boolean isActive() {
        return isActive;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("UserRegisrationInfo{passwordHash=");
        // The hash is masked so that logs show only whether one is set: null prints as null, and
        // any other value prints as eight asterisks.
        buf.append(passwordHash == null ? "null" : "********");
        buf.append(",registrationTime=");
        buf.append(regTime);
        buf.append(",lastLoginTime=");
        buf.append(lastLoginTime);
        buf.append(",numberOfLogins=");
        buf.append(numLogins);
        buf.append(",isLdapUser=");
        buf.append(isLdapUser);
        buf.append(",isActive=");
        buf.append(isActive);
        buf.append("}");

        return buf.toString();
    }
}
