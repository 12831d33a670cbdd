package com.dorvavia.user.server;

import com.dorvavia.common.collections.DictionaryUtil;

import java.rmi.RemoteException;
import java.util.Dictionary;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Implements standard functionality of a User (everything which does not touch
 * EJBs or RMI). '...ContextCaller()' methods may or may not use EJB context,
 * unlike parameterized Caller variants which really require a caller to work.
 */
public abstract class UserBase implements User
{
    /**
     * The persistent attribute group for storing user dependent information.
     */
    public final static String ATTRG_USER = "user";

    /**
     * The persistent attribute in the {@link #ATTRG_USER} group which stores
     * the user's login name.
     */
    public final static String ATTR_LOGIN_NAME = "loginName";

    /**
     * The persistent attribute in the {@link #ATTRG_USER} group which stores
     * the user's attribute whether the user is initially loaded from an LDAP resource.
     * 
     */
    public final static String ATTR_IS_LDAPUSER = "isLdapUser";
    
    /**
     * The id of the user. May not be the same as the contextual caller's id, if
     * the object is instantiated without being part of the caller's context so
     * that the caller's id cannot be deduced.
     */
    protected final UserId _userId;
    
    /**
     * The id is final and kept as given, so getUserId always returns this same instance.
     */
    protected UserBase(UserId userId)
    {
        _userId = userId;
    }

    /******************************************************************
     * Methods from UserImpl/UserDummy *
     ******************************************************************/

    /**
     * Returns the caller for the execution context of the user implementation
     * object.
     */
    protected abstract Caller getContextCaller();

    /**
     * Declared here so the no-caller wrappers below can call it; subclasses supply the actual
     * server access.
     */
    abstract public int getIntegerId(Caller caller) throws RemoteException, PermissionDeniedException;

    public abstract void changePassword(String oldPassword, String newPassword, Caller caller) throws InvalidPasswordException, RemoteException, AuthenticationFailureException, PermissionDeniedException, InvalidSessionKeyException;
    
    public abstract void register(String loginName, String password, Caller caller) throws AlreadyRegisteredException, RemoteException, NotUniqueException, InvalidLoginNameException, InvalidPasswordException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Returns the UserId
     */
    public UserId getUserId()
    {
        return _userId;
    }

    /**
     * Converts the Map from getPersistentGroup into the Dictionary type and fails exactly as
     * getPersistentGroup does.
     */
    public Dictionary getPersistent(String attributeGroup, Caller caller) throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        return DictionaryUtil.mapToDictionary(getPersistentGroup(attributeGroup, caller));
    }

    /**
     * Returns true (without throwing an exception) if the specified session
     * key is logged in at the given time.
     */
    public boolean isValidSessionKey(String sessionKey, long timeInMillis) throws RemoteException
    {
        // The Caller is built from this object's own id, not from the context caller, so the key
        // is checked against this user only. For this to compile, isLoggedIn can declare no
        // checked exception beyond RemoteException.
        return isLoggedIn(new Caller(_userId, sessionKey), timeInMillis);
    }

    // methods following in the same manner as the above,
    // but for methods without the caller argument.
    
    public int getIntegerId() throws RemoteException
    {
        // Pattern for the no-caller wrappers below. Checked exceptions the shorter signature does
        // not declare are rethrown as RemoteException, with the original kept as the cause.
        // UnsupportedOperationException and other unchecked exceptions pass through unwrapped.
        try {
            return getIntegerId(getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        }
    }
    
    /**
     * Changes the password of this user, using the context caller.
     */
    public void changePassword(String oldPassword, String newPassword)
             throws RemoteException, AuthenticationFailureException, InvalidPasswordException
    {
        try {
            changePassword(oldPassword, newPassword, getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }

    public String getLoginName() throws RemoteException
    {
        try {
            return getLoginName(getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }
    
    public boolean isLdapUser() throws RemoteException
    {
        try {
            return isLdapUser(getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }
    
    public String[] getPersistentGroupNames() throws RemoteException
    {
        // No try block is needed because getPersistentGroupNames(Caller) declares no checked
        // exception beyond RemoteException; otherwise this would not compile.
        return getPersistentGroupNames(getContextCaller());
    }

    public String[] getPersistentAttributeNames(String attributeGroup) throws RemoteException
    {
        return getPersistentAttributeNames(attributeGroup, getContextCaller());
    }

    /**
     * Returns true iff this is an anonymous user object.
     */
    public boolean isAnonymous() throws RemoteException
    {
        try {
            return isAnonymous(getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }

    /**
     * Returns true iff this user is registered, i.e. has a login name.
     * The opposite of the <code>isAnonymous()</code> method.
     */
    public boolean isRegistered() throws RemoteException
    {
        try {
            return isRegistered(getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }
    
    /**
     * Logs in as this user. If the <code>password</code> doesn't match the
     * user's associated password throws an {@link
     * AuthenticationFailureException}.
     * 
     * Returns a string array with a standard and a secure session key, in that
     * order.
     */
    public String[] login(String password) throws RemoteException, AuthenticationFailureException, 
                                                  PermissionDeniedException
    {
        // The order is fixed: index 0 is the standard key and index 1 the secure key. A failed
        // login throws before any array is built.
        Caller newCaller = login(password, getContextCaller());
        return new String[] {newCaller.getSessionKey(), newCaller.getSecureSessionKey()};
    }   
    
    /**
     * Registers a user, i.e. sets loginName or updates a previous loginName.
     * Gets identity from the context caller.
     */
    public void register(String loginName, String password) throws 
        AlreadyRegisteredException, RemoteException,
        NotUniqueException,
        InvalidLoginNameException,
        InvalidPasswordException
    {
        try {
            register(loginName, password, getContextCaller());
        } catch (PermissionDeniedException pde) {
            throw new RemoteException("Permission denied", pde);
        } catch (InvalidSessionKeyException iske) {
            throw new RemoteException("Invalid sessionkey", iske);
        }
    }    
    
    /**
     * Maps persistent data from an anonymous UserImpl to a named UserImp then
     * removes the anonymous UserImpl and its persistent data. Used to associate
     * used access preferences and other anonymous information with a login to
     * allow cross-browser session access.
     */
    public void mergeAnonymousData(UserId userId) throws RemoteException
    {
        // The given id names the anonymous user whose data is merged. Its Caller carries a null
        // session key, so only the id identifies it. The context caller is passed as the acting
        // caller.
        mergeAnonymousData(new Caller(userId, null), getContextCaller());
    }    
    
    /**
     * @deprecated Use local login names now.
     * 
     * Since we've submerged different loginName domains into one, returns:
     * null if the domain is null, otherwise the loginname.
     */
    public String getLoginName(String domain) throws RemoteException
    {
        // Any non-null domain, whatever its value, yields the single local login name. A null
        // domain yields null without calling the server.
        return domain!=null ? getLoginName() : null;
    }

    /**
     * @deprecated Use local login names now.
     * 
     * Returns the loginname domain. Always returns null from now on, for
     * compatibility.
     */
    public String getLoginNameDomain() throws RemoteException
    {
        return null;
    }
    
    /**
     * @deprecated Use local login names now.
     * 
     * Registers a user, i.e. sets loginName or updates a previous
     * loginName. Behaves like the method with only two parameters when the
     * domain is null; a non-null domain is rejected with a RemoteException.
     */
    public void register(String loginName, String password, String domain)
            throws AlreadyRegisteredException, RemoteException,
                   NotUniqueException, InvalidLoginNameException,
                   InvalidPasswordException
    {
        // The check runs before register, so a call with a non-null domain never stores anything.
        if (domain != null)
            throw new RemoteException("Login domains have been deprecated");
        
        register(loginName, password);
    }

    /**
     * Get this user's login name. This user object must be logged in to get the
     * name.
     */
    public String getLoginName(Caller caller) throws InvalidSessionKeyException, PermissionDeniedException,
            RemoteException
    {
        // Yields null when the attribute is unset, and isRegistered treats that null as anonymous.
        return getPersistent(ATTRG_USER, ATTR_LOGIN_NAME, caller);
    }
    
    /**
     * Returns true if this user was initially loaded from an LDAP resource.
     */
    public boolean isLdapUser(Caller caller) throws InvalidSessionKeyException, PermissionDeniedException,
                                        RemoteException
    {
        // Only the exact, case-sensitive string "true" counts. A null, "TRUE" or "yes" all read as
        // false.
        return "true".equals(getPersistent(ATTRG_USER, ATTR_IS_LDAPUSER, caller));
    }

    /**
     * Returns true iff this is an anonymous user object.
     */
    public boolean isAnonymous(Caller caller) throws InvalidSessionKeyException, PermissionDeniedException, RemoteException
    {
        // Anonymous is defined only as not registered. Both read the same login-name attribute, so
        // they cannot disagree.
        return !isRegistered(caller);
    }    

    /**
     * Returns true iff this user is registered, i.e. has a login name.
     * The opposite of the <code>isAnonymous(Caller)</code> method.
     */
    public boolean isRegistered(Caller caller) throws InvalidSessionKeyException, PermissionDeniedException, RemoteException
    {
        return getLoginName(caller) != null;
    }
    
    /**
     * Sets the login name of this object, without clearing the password like
     * <code>register()</code>
     */
    public void setLoginName(String name, Caller caller)
            throws InvalidLoginNameException, RemoteException,
                   NotUniqueException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        // Writes the attribute directly, so no password is touched. Any format or uniqueness check
        // on the name is left to setPersistent.
        setPersistent(ATTRG_USER, ATTR_LOGIN_NAME, name, caller);
    }

    /**
     * Stores the given attributes in the user's persistent attribute group.
     */
    public void setPersistent(String attributeGroup, Dictionary attributes, boolean removeOthers,
                              Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException, ClassCastException,
                   IllegalArgumentException
    {
        // This is the reverse conversion: the Dictionary becomes a Map before storing, and
        // removeOthers is passed through unchanged.
        setPersistentGroup(attributeGroup,
                           DictionaryUtil.dictionaryToMap(attributes),
                           removeOthers,
                           caller);
    }
    
    /**
     * Following are all EJBObject methods that are not supported by this
     * non-EJB user.
     */
    public EJBHome getEJBHome()
    {
        // EJBs shouldn't be able to reach here.
        throw new RuntimeException("This is not an ejb object!");
    }

    /**
     * Like getEJBHome, every EJBObject method here throws an unchecked exception, because this
     * object is not backed by an EJB.
     */
    public Object getPrimaryKey()
    {
        // EJBs shouldn't be able to reach here.
        throw new RuntimeException("This is not an ejb object!");
    }

    public void remove()
    {
        // EJBs shouldn't be able to reach here.
        throw new RuntimeException("This is not an ejb object!");
    }

    public Handle getHandle()
    {
        // EJBs shouldn't be able to reach here.
        throw new RuntimeException("This is not an ejb object!");
    }

    public boolean isIdentical(EJBObject object)
    {
        // EJBs shouldn't be able to reach here.
        throw new RuntimeException("This is not an ejb object!");
    }
}
