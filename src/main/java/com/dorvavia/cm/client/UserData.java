package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

/**
 *
 * Object model of a Dorvavia UserData.
 *
 */

@PublicApi
public interface UserData extends Content {

    /**
     * These public constants are attribute group and attribute names. Changing a value changes the
     * key used under that name.
     */
    public static final String ATTRG_USER = "user";
    public static final String ATTR_LOGIN_NAME = "loginName";
    public static final String ATTR_IS_LDAPUSER= "isLdapUser";

    /**
     * Get user first name.
     *
     * @return first name
     */
    String getFirstname()  throws CMException;

    /**
     * Get user surname.
     *
     * @return surname
     */
    String getSurname()  throws CMException;

    /**
     * Get user email address.
     *
     * @return email address
     */
    String getEmailAddress()  throws CMException;

    /**
     * Get the user id
     *
     */
    public UserId getUserId() throws CMException;

    String getLoginName() throws CMException;

    /**
     * Declares checked failures for missing permission, an invalid name and a name that is already
     * taken.
     */
    void setLoginName(String loginName) throws CMException,
            PermissionDeniedException, InvalidLoginNameException,
            NotUniqueException;

    /**
     * Declares a checked failure for a password that is rejected.
     */
    void setPassword(String password) throws CMException,
            InvalidPasswordException;

    boolean isLdapUser()
            throws CMException;
}
