/*
 * Stands in for a User when no server connection exists: it reports Caller.NOBODY_CALLER as its
 * context caller, and each server-backed method throws UnsupportedOperationException with one
 * shared message. UserBase's convenience methods delegate to these overrides, so most of them fail
 * the same way. The wrappers catch only the checked permission and session exceptions, so the
 * unchecked exception reaches the caller unwrapped. getUserId(), and the deprecated
 * getLoginName(null) and getLoginNameDomain(), still answer, because they return stored or
 * constant values without calling an override.
 */
package com.dorvavia.user.server;

import java.util.Map;

/**
 * A dummy {@link User} implementation used while no server connection is
 * established. Every operation needing the server throws an
 * UnsupportedOperationException.
 */
public class UserDummy extends UserBase
{
    /**
     * Message shared by every UnsupportedOperationException thrown in this class.
     */
    final static String NO_SERVER_CONNECTION = "No server connection established";
    
    /**
     * The id is kept in UserBase, so getUserId() works even though nothing else here reaches a
     * server.
     */
    protected UserDummy(UserId userId)
    {
        super(userId);
    }

    @Override
    protected Caller getContextCaller()
    {
        // Returns a fixed caller, so UserBase's no-caller wrappers never need a server just to
        // build one. They then call a Caller variant below and throw from there.
        return Caller.NOBODY_CALLER;
    }

    public void changePassword(String oldPassword, String newPassword, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);            
    }

    public void checkAccess(boolean persistent,
                            String attributeGroup,
                            String attribute,
                            boolean read,
                            Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);        
    }

    public int getIntegerId(Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase's getLoginName(Caller), isLdapUser, isRegistered and isAnonymous all read through
     * this method, so they throw as well.
     */
    public String getPersistent(String attributeGroup,
                                String attribute,
                                Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);            
    }

    public String[] getPersistentAttributeNames(String attributeGroup,
                                                Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase's getPersistent(String, Caller), which returns a Dictionary, reads through this
     * method.
     */
    public Map getPersistentGroup(String attributeGroup, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public String[] getPersistentGroupNames(Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase.isValidSessionKey delegates here, so it throws instead of returning false.
     */
    public boolean isLoggedIn(Caller caller, long timeInMillis)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);        
    }

    public boolean isLoggedInSecure(Caller caller, long timeInMillis)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);        
    }

    public boolean isUnregistered()
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public boolean isValidSecureSessionKey(String sessionKey, long lifeTime)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public String lockPersistent(String attributeGroup,
                                 String attribute,
                                 long lockPeriodInMillis,
                                 Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase.login(String) calls this first, so it never builds its session-key array.
     */
    public Caller login(String password, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void logout()
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void logout(Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * Both the two-argument register and the deprecated three-argument one with a null domain end
     * here.
     */
    public void register(String loginName, String password, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase.mergeAnonymousData(UserId) wraps the id in a Caller with a null session key and
     * then lands here.
     */
    public void mergeAnonymousData(Caller anonymousCaller, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void setPassword(String password, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void setPersistent(String attributeGroup,
                              String attribute,
                              String value,
                              Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * UserBase's Dictionary-based setPersistent converts its argument to a Map before this throws.
     */
    public void setPersistentGroup(String attributeGroup,
                                   Map attributes,
                                   boolean removeOthers,
                                   Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void unlockPersistent(String lockKey)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void unregister(Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }
}
