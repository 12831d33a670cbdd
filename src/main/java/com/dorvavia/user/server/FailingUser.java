/*
 * Implements User as an object that can be passed wherever a User is expected but fails on use.
 * Every operation except getUserId and getPrimaryKey throws a RemoteException whose message is the
 * errorMessage given to the constructor; those two return the stored userId. Each method first
 * logs entry and exit at FINER, guarded by isLoggable so that parameter arrays are built only when
 * they will be logged, and only then throws. The log therefore shows a normal exit for calls that
 * fail. Password arguments are logged as "****", or as "null" when absent.
 */
package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * No method of this class changes either field after construction, so one instance behaves the
 * same on every call and no call depends on another having run first.
 */
@PublicApi
public class FailingUser implements User
{
    /** use to identify when calling logger */
    protected static final String CLASS = FailingUser.class.getName();

    /** the logger used to log method enter/exit */
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Returned unchanged by getUserId and getPrimaryKey; the constructor stores it as given, null
     * included.
     */
    protected UserId userId;

    /**
     * Becomes the detail message of every RemoteException thrown here; a null value gives
     * exceptions with a null message.
     */
    protected String errorMessage;

    /**
     * Nothing in the body throws, so construction succeeds and every failure happens on the later
     * calls.
     */
    public FailingUser(UserId userId, String errorMessage) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "FailingUser", new Object[]{ userId, errorMessage });

        this.userId = userId;
        this.errorMessage = errorMessage;

        // Unlike the entering call, this exit record is not guarded, but Logger.exiting logs at
        // FINER, so it is filtered the same way.
        logger.exiting(CLASS, "FailingUser");
    }

    @Override
    public UserId getUserId() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getUserId");
            logger.exiting(CLASS, "getUserId");
        }

        // One of only two calls that succeed, so a caller can still learn which user the failures
        // concern.
        return userId;
    }

    @Override
    public int getIntegerId() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getIntegerId");
            logger.exiting(CLASS, "getIntegerId");
        }

        // Both log records are written before this throw, so the log pairs an entry with an exit
        // even though the call fails, and no throwing record is logged.
        throw new RemoteException(errorMessage);
    }

    @Override
    public String getLoginName() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getLoginName");
            logger.exiting(CLASS, "getLoginName");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public String getLoginName(String domain) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // Uses the single-parameter form of entering, so the domain is logged without wrapping
            // it in an array.
            logger.entering(CLASS, "getLoginName", domain);
            logger.exiting(CLASS, "getLoginName");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public String getLoginNameDomain() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getLoginNameDomain");
            logger.exiting(CLASS, "getLoginNameDomain");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isAnonymous() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isAnonymous");
            logger.exiting(CLASS, "isAnonymous");
        }

        // Boolean queries do not fall back to false; they throw like the rest, so a caller never
        // gets an answer about anonymous or registered status from this object.
        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isRegistered() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isRegistered");
            logger.exiting(CLASS, "isRegistered");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isUnregistered() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isUnregistered");
            logger.exiting(CLASS, "isUnregistered");
        }

        throw new RemoteException(errorMessage);
    }

    /**
     * Misspelled alias of {@link #isUnregistered()}.
     */
    public boolean isUnregistred() throws RemoteException
    {
        // Delegates, so the log records carry the isUnregistered name and the same RemoteException
        // is thrown; this method writes no records of its own.
        return isUnregistered();
    }

    @Override
    public boolean isLdapUser() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isLdapUser");
            logger.exiting(CLASS, "isLdapUser");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void register(String loginName, String password) throws RemoteException,
            NotUniqueException, AlreadyRegisteredException, InvalidLoginNameException,
            InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The password is reduced to "****" or "null" before logging, so the log shows only
            // whether one was supplied; the login name is logged as given.
            logger.entering(CLASS, "register", new Object[]{ loginName,
                    (password == null ? "null" : "****") });
            logger.exiting(CLASS, "register");
        }

        // Of the declared exceptions, only RemoteException is ever thrown here, so a caller's
        // handlers for NotUniqueException, AlreadyRegisteredException and the rest are never
        // reached through this class.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void register(String loginName, String password, String domain)
            throws RemoteException, NotUniqueException, AlreadyRegisteredException,
            InvalidLoginNameException, InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // Same masking as the two-argument form, with the domain added as a third log
            // parameter.
            logger.entering(CLASS, "register", new Object[]{ loginName,
                    (password == null ? "null" : "****"), domain });
            logger.exiting(CLASS, "register");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void unregister(Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "unregister", caller);
            logger.exiting(CLASS, "unregister");
        }

        // The method throws before any permission or session check, so even an invalid caller gets
        // RemoteException rather than PermissionDeniedException or InvalidSessionKeyException.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void setLoginName(String loginName, Caller caller) throws RemoteException,
            NotUniqueException, InvalidLoginNameException, PermissionDeniedException,
            InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "setLoginName", new Object[]{ loginName, caller });
            logger.exiting(CLASS, "setLoginName");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public Caller login(String password, Caller caller) throws RemoteException,
            AuthenticationFailureException, PermissionDeniedException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "login", new Object[]{
                    (password == null ? "null" : "****"), caller });
            logger.exiting(CLASS, "login");
        }

        // No Caller is ever returned; the failure surfaces as RemoteException, never as
        // AuthenticationFailureException.
        throw new RemoteException(errorMessage);
    }

    @Override
    public String[] login(String password) throws RemoteException,
            AuthenticationFailureException, PermissionDeniedException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The masked password is the only logged value, passed through the single-parameter
            // form of entering.
            logger.entering(CLASS, "login", (password == null ? "null" : "****"));
            logger.exiting(CLASS, "login");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void logout() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "logout");
            logger.exiting(CLASS, "logout");
        }

        // Even logout throws, so code that logs out during cleanup must be ready for
        // RemoteException here as well.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void logout(Caller caller) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "logout", caller);
            logger.exiting(CLASS, "logout");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void changePassword(String oldPassword, String newPassword)
            throws RemoteException, AuthenticationFailureException,
            InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The two passwords are masked independently, so the log can show, for example, "****"
            // and "null" when only the old one was given.
            logger.entering(CLASS, "changePassword", new Object[]{
                    (oldPassword == null ? "null" : "****"),
                    (newPassword == null ? "null" : "****") });
            logger.exiting(CLASS, "changePassword");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void setPassword(String newPassword, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The new password is masked the same way, and the caller is logged as given after it.
            logger.entering(CLASS, "setPassword", new Object[]{
                    (newPassword == null ? "null" : "****"), caller });
            logger.exiting(CLASS, "setPassword");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isLoggedIn(Caller caller, long timeInMillis) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The time is boxed with new Long because the parameter array holds objects; this
            // boxing happens only when FINER is enabled.
            logger.entering(CLASS, "isLoggedIn", new Object[]{ caller,
                    new Long(timeInMillis) });
            logger.exiting(CLASS, "isLoggedIn");
        }

        // A session query throws instead of answering false, so this object neither confirms nor
        // denies the caller's session.
        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isValidSessionKey(String sessionKey, long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isValidSessionKey", new Object[]{ sessionKey,
                    new Long(timeInMillis) });
            logger.exiting(CLASS, "isValidSessionKey");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isLoggedInSecure(Caller caller, long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isLoggedInSecure", new Object[]{ caller,
                    new Long(timeInMillis) });
            logger.exiting(CLASS, "isLoggedInSecure");
        }

        // The secure variants behave like the plain ones: they log, then throw.
        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isValidSecureSessionKey(String secureSessionKey, long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isValidSecureSessionKey", new Object[]{ secureSessionKey,
                    new Long(timeInMillis) });
            logger.exiting(CLASS, "isValidSecureSessionKey");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public String getPersistent(String group, String attribute, Caller caller)
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistent", new Object[]{ group, attribute,
                    caller });
            logger.exiting(CLASS, "getPersistent");
        }

        // No attribute value is returned, not even null; every read of persistent data here ends
        // in RemoteException.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void setPersistent(String group, String attribute, String value,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException, IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The attribute value is logged as given, alongside the group, the attribute and the
            // caller.
            logger.entering(CLASS, "setPersistent", new Object[]{ group, attribute, value,
                    caller });
            logger.exiting(CLASS, "setPersistent");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public Map<String, String> getPersistentGroup(String group, Caller caller)
            throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistentGroup", new Object[]{ group, caller });
            logger.exiting(CLASS, "getPersistentGroup");
        }

        // Neither this Map form nor the Dictionary form below returns an empty collection; both
        // throw.
        throw new RemoteException(errorMessage);
    }

    @Override
    public Dictionary getPersistent(String group, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistent", new Object[]{ group, caller });
            logger.exiting(CLASS, "getPersistent");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void setPersistentGroup(String group, Map<String, String> attributes,
            boolean removeOthers, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException,
            ClassCastException, IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // The removeOthers flag is boxed with new Boolean for the parameter array; no
            // attributes are written or removed, because the method only logs and throws.
            logger.entering(CLASS, "setPersistentGroup", new Object[]{ group, attributes,
                    new Boolean(removeOthers), caller });
            logger.exiting(CLASS, "setPersistentGroup");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void setPersistent(String group, Dictionary attributes, boolean removeOthers,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException, ClassCastException, IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "setPersistent", new Object[]{ group, attributes,
                    new Boolean(removeOthers), caller });
            logger.exiting(CLASS, "setPersistent");
        }

        // The Dictionary overload matches the Map form above, including the boxed flag and the
        // throw.
        throw new RemoteException(errorMessage);
    }

    @Override
    public String[] getPersistentGroupNames(Caller caller) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistentGroupNames", caller);
            logger.exiting(CLASS, "getPersistentGroupNames");
        }

        // Throws rather than returning an empty array, both with a caller and without one.
        throw new RemoteException(errorMessage);
    }

    @Override
    public String[] getPersistentGroupNames() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistentGroupNames");
            logger.exiting(CLASS, "getPersistentGroupNames");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public String[] getPersistentAttributeNames(String group, Caller caller)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistentAttributeNames", new Object[]{ group,
                    caller });
            logger.exiting(CLASS, "getPersistentAttributeNames");
        }

        // Attribute-name listing fails for any group, known or not, since the group is only
        // logged.
        throw new RemoteException(errorMessage);
    }

    @Override
    public String[] getPersistentAttributeNames(String group) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPersistentAttributeNames", group);
            logger.exiting(CLASS, "getPersistentAttributeNames");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void checkAccess(boolean persistent, String group, String attribute,
            boolean read, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            // Both booleans are boxed for logging. The access check never passes: the method
            // throws RemoteException instead of returning normally, which is how a void check
            // would signal success.
            logger.entering(CLASS, "checkAccess", new Object[]{
                    new Boolean(persistent), group, attribute, new Boolean(read), caller });
            logger.exiting(CLASS, "checkAccess");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public String lockPersistent(String group, String attribute, long timeout,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "lockPersistent", new Object[]{ group, attribute,
                    new Long(timeout), caller });
            logger.exiting(CLASS, "lockPersistent");
        }

        // No lock key is ever returned, so no key from this object can reach unlockPersistent,
        // which throws as well.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void unlockPersistent(String lockSessionKey) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "unlockPersistent", lockSessionKey);
            logger.exiting(CLASS, "unlockPersistent");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public void mergeAnonymousData(Caller anonymousCaller, Caller caller)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "mergeAnonymousData", new Object[]{ anonymousCaller,
                    caller });
            logger.exiting(CLASS, "mergeAnonymousData");
        }

        // Both overloads throw, so no anonymous data is merged through this object.
        throw new RemoteException(errorMessage);
    }

    @Override
    public void mergeAnonymousData(UserId anonymousUserId) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "mergeAnonymousData", anonymousUserId);
            logger.exiting(CLASS, "mergeAnonymousData");
        }

        throw new RemoteException(errorMessage);
    }

    @Override
    public EJBHome getEJBHome() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getEJBHome");
            logger.exiting(CLASS, "getEJBHome");
        }

        // The EJB plumbing methods fail like the user methods, with the single exception of
        // getPrimaryKey.
        throw new RemoteException(errorMessage);
    }

    @Override
    public Object getPrimaryKey() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getPrimaryKey");
            logger.exiting(CLASS, "getPrimaryKey");
        }

        // Returns the same UserId object that getUserId returns, so the two agree even though
        // every other call fails.
        return userId;
    }

    @Override
    public void remove() throws RemoteException, RemoveException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "remove");
            logger.exiting(CLASS, "remove");
        }

        // The declared RemoveException is never thrown; removal fails with RemoteException.
        throw new RemoteException(errorMessage);
    }

    @Override
    public Handle getHandle() throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "getHandle");
            logger.exiting(CLASS, "getHandle");
        }

        // No Handle is produced; the caller gets RemoteException.
        throw new RemoteException(errorMessage);
    }

    @Override
    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "isIdentical", obj);
            logger.exiting(CLASS, "isIdentical");
        }

        // Throws instead of comparing, even when obj is this very object, so no identity answer
        // comes from this method.
        throw new RemoteException(errorMessage);
    }
}
