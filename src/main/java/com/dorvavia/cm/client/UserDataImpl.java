/*
 * Presents a user content as user data. Names, email and the LDAP flag are read from components,
 * the user id lives in the content's external id, and the login name is kept in the "user" group.
 * Writes to the "user" group go through setLoginName, which takes the current caller from the CM
 * server. setLoginNameInternal writes the component directly, commits and clears the cache. For
 * LDAP users the input template comes from the major's configuration content instead of the
 * default.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.cm.server.ServerNames;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

class UserDataImpl extends ContentWrapper implements UserData, ServerNames
{
    private final CMServer _cmServer;

    public UserDataImpl(Content content, CMServer cmServer)
    {
        super(content, UserDataPolicy.class);

        _cmServer = cmServer;
    }

    public String getFirstname() throws CMException
    {
        return getComponent("FirstName", "value");
    }

    public String getSurname() throws CMException
    {
        return getComponent("LastName", "value");
    }

    public String getEmailAddress() throws CMException
    {
        return getComponent("Email", "value");
    }

    public boolean isLdapUser() throws CMException
    {
        // Only the exact string "true" counts; a missing component gives false.
        return "true".equals(getComponent("user", "isLdapUser"));
    }

    /**
     * Set a component. In the "user" group only the login name is handled,
     * through {@link #setLoginName(String)}.
     */
    @Override
    public void setComponent(String groupName, String name, String value)
            throws CMException
    {
        // Only "loginName" is acted on in the "user" group; other names there, such as
        // "isLdapUser", are neither stored nor passed to the superclass.
        if ("user".equals(groupName)) {
            if ("loginName".equals(name)) {
                try {
                    setLoginName(value);
                } catch (PermissionDeniedException e) {
                    throw new CMException("Permission denied", e);
                } catch (InvalidLoginNameException e) {
                    throw new CMException("Invalid login name");
                } catch (NotUniqueException e) {
                    throw new CMException("Login name allready in use", e);
                }
            }
        } else {
            super.setComponent(groupName, name, value);
        }
    }

    /**
     * Set the external id. A non-null external id must be a valid UserId string.
     */
    @Override
    public void setExternalId(String externalId) throws CMException
    {
        // A null external id skips the check and is passed on.
        if (externalId != null) {
            try {
                // Constructing a UserId is the validity test; the object itself is discarded.
                new UserId(externalId);
            } catch (IllegalArgumentException e) {
                throw new OperationNotAllowedException("External ID "
                        + externalId + " is not a valid UserId string", e);
            }
        }

        super.setExternalId(externalId);
    }

    @Override
    public ContentId getInputTemplateId() throws CMException
    {
        // A ContentOperationFailedException while reading the flag or the major configuration is
        // ignored, and the superclass's input template is returned instead.
        try {
            String isLdapUser = getComponent("user", "isLdapUser");

            if (isLdapUser != null && "true".equals(isLdapUser)) {
                // Points at the configuration content of this content's major, built from 0 and
                // the major number.
                ContentId majorConfigId = new ContentId(0, getContentId().getMajor());

                ContentRead majorConfig = _cmServer.getContent(majorConfigId);

                return majorConfig.getContentReference("dorvavia.ldap",
                        "ldapUserInputTemplate");
            }
        } catch (ContentOperationFailedException ignore) {
        }

        return super.getInputTemplateId();
    }

    public UserId getUserId() throws CMException
    {
        ExternalContentId externalId = getExternalId();

        // Reading a user id requires an external id, set earlier through setUserId or
        // setExternalId.
        if (externalId == null) {
            throw new CMException("No externalId set on userdata");
        }

        return new UserId(externalId.getExternalId());
    }

    protected boolean hasUserId() throws CMException
    {
        return getExternalId() != null;
    }

    /**
     * Sets the external id from the given user id.
     */
    public void setUserId(UserId userId) throws CMException
    {
        if (userId == null) {
            throw new NullPointerException("null userId");
        }

        // Calls the superclass directly, skipping this class's UserId string check in
        // setExternalId.
        super.setExternalId(userId.getPrincipalIdString());
    }

    /**
     * Does nothing.
     */
    public void register(String loginName, String password) throws CMException,
            NotUniqueException, AlreadyRegisteredException,
            InvalidLoginNameException, InvalidPasswordException
    {
    }

    public String getLoginName() throws CMException
    {
        return getComponent("user", "loginName");
    }

    public void setLoginName(String loginName) throws CMException,
            PermissionDeniedException, InvalidLoginNameException, NotUniqueException
    {
        // The current caller is taken from the CM server on each call.
        setLoginName(loginName, _cmServer.getCurrentCaller());
    }

    /**
     * Does nothing.
     */
    public void setLoginName(String loginName, Caller caller)
            throws CMException, PermissionDeniedException, InvalidLoginNameException,
            NotUniqueException
    {
    }

    public void setLoginNameInternal(String loginName) throws CMException
    {
        // Uses the superclass setComponent because this class's override would route "loginName"
        // back through setLoginName. The value is then committed and the cache cleared, in that
        // order.
        super.setComponent("user", "loginName", loginName);

        commit();

        clearCache();
    }

    public void setPassword(String password) throws CMException,
            InvalidPasswordException
    {
    }
}
