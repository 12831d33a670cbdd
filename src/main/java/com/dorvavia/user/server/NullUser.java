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
 * This implementation of <code>User</code> represents a null-user.
 * The null-user does not maintain user state; its operations do nothing,
 * return empty values or are refused.
 */
@SuppressWarnings("deprecation")
@PublicApi
public class NullUser implements User
{
    /**
     * Used both as the logger name and as the source-class argument of every entering and exiting
     * call below, so all trace records of this class share one name.
     */
    final protected static String CLASS = NullUser.class.getName();
    /**
     * Shared by all instances. Its entering and exiting calls log at FINER, so nothing is written
     * unless that level is enabled.
     */
    final protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returned by all four name-listing methods. A zero-length array has no elements to change, so
     * one instance can be handed to every caller.
     */
    final protected static String[] emptyStringArray = new String[0];
    
    /**
     * The only per-instance state. The constructor stores whatever it is given, null included, and
     * getUserId and getPrimaryKey both return this same reference.
     */
    protected UserId userId;
    
    /**
     * Create a null user object based on the passed user id.
     */
    public NullUser(UserId userId) throws RemoteException {
       // Logged without an isLoggable guard, unlike the methods. entering and exiting log at FINER
       // anyway, so the guard elsewhere only skips building the call when the level is off.
       logger.entering(CLASS, "NullUser", userId);
       this.userId = userId;
       logger.exiting(CLASS, "NullUser");
    }

   /**
    * Return the user principal id of this user.
    */
    public UserId getUserId()
       throws RemoteException
    {
       // entering and exiting run back to back inside the guard, so a trace records that the call
       // happened but shows nothing of its result or duration.
       if (logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getUserId");
          logger.exiting(CLASS, "getUserId");
       }
       // Returns the reference passed to the constructor, not a copy made here.
       return userId;
    }
 
   /**
    * Not supported for the null user; always throws a RemoteException.
    */
   public int getIntegerId() throws RemoteException {
       if (logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getIntegerId");
          logger.exiting(CLASS, "getIntegerId");
       }
       // Throws instead of returning a number, so a caller never receives an integer id for this
       // user. The message names the method to make the source of the failure clear in remote
       // stack traces.
       throw new RemoteException("can't call getIntegerId on a null user");
   }
   
   /**
     * Returns the login name of this user.
     */
    public String getLoginName()
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getLoginName");
          logger.exiting(CLASS, "getLoginName");
       }
       // Callers must be ready for a null login name, since no default or empty string is
       // substituted.
       return null;
    }

   /**
    * The domain argument is only written to the trace and has no effect on the result.
    */
   public String getLoginName(String domain) throws RemoteException 
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getLoginName", domain);
          logger.exiting(CLASS, "getLoginName");
       }
       return null;
    }

   /**
    * Null like the login name itself, so a caller that joins name and domain must handle both
    * being null.
    */
   public String getLoginNameDomain() throws RemoteException 
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getLoginNameDomain");
          logger.exiting(CLASS, "getLoginNameDomain");
       }
       return null;
    }

    /**
     * Whether this user is anonymous.
     */
    public boolean isAnonymous()
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isAnonymous");
          logger.exiting(CLASS, "isAnonymous");
       }
       // Together with isUnregistered and isRegistered returning false, this makes the null user
       // report as anonymous and nothing else.
       return true;
    }
    
    /**
     * Shortcut for <code>!isAnonymous() && !isUnregistered()</code>
     */
    public boolean isRegistered()
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isRegistered");
          logger.exiting(CLASS, "isRegistered");
       }
       // Consistent with the documented shortcut: isAnonymous() is true, so !isAnonymous() is
       // false and the whole && expression is false without looking at isUnregistered().
       return false;
    }
    
    /**
     * Whether this user is unregistered.
     */
    public boolean isUnregistered()
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isUnregistered");
          logger.exiting(CLASS, "isUnregistered");
       }
       // False even though the null user is not registered; being anonymous is reported separately
       // by isAnonymous.
       return false;
    }
    
    public boolean isLdapUser()
        throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isLdapUser");
          logger.exiting(CLASS, "isLdapUser");
       }
       // A null user is never reported as a directory-backed login.
       return false;
    }
    
    
    /**
     * The null user can't be registered; always throws a RemoteException.
     */
    public void register(String loginName, String password)
       throws RemoteException, NotUniqueException,
              AlreadyRegisteredException, InvalidLoginNameException,
              InvalidPasswordException
    { 
       if(logger.isLoggable(Level.FINER)) {
          // The password itself never reaches the log. Only "null" or "****" is recorded, which
          // still shows whether a password was supplied, while the login name is logged in clear.
          logger.entering(CLASS, "register", new Object[] {loginName, (password == null ? "null" : "****")} );
          logger.exiting(CLASS, "register");
       }
       // Thrown as a plain RemoteException, not as one of the registration-specific exceptions, so
       // handlers for NotUniqueException or AlreadyRegisteredException will not catch it.
       throw new RemoteException("can't register a null user");
    }

    /**
     * The null user can't be registered; always throws a RemoteException.
     */
    public void register(String loginName, String password, String domain)
       throws RemoteException, NotUniqueException,
              AlreadyRegisteredException, InvalidLoginNameException,
              InvalidPasswordException
    {
       if(logger.isLoggable(Level.FINER)) {
          // Same masking as the two-argument overload; the domain is logged in clear next to the
          // login name.
          logger.entering(CLASS, "register", new Object[] {loginName, (password == null ? "null" : "****"), domain});
          logger.exiting(CLASS, "register");
       }
       throw new RemoteException("can't register a null user");
    }

    /**
     * Does nothing for the null user.
     */
    public void unregister(Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException
    {
       // No permission check is made on the caller, and InvalidSessionKeyException is never
       // thrown, because there is nothing to remove.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "unregister", caller);
          logger.exiting(CLASS, "unregister");
       }
    }

    /**
     * Always refused, the null user is not registered.
     */
    public void setLoginName(String loginName, Caller caller)
       throws RemoteException, NotUniqueException, InvalidLoginNameException,
              PermissionDeniedException, InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "setLoginName", new Object[] { loginName, caller});
          logger.exiting(CLASS, "setLoginName");
       }
       // The refusal happens before anything about loginName is looked at, so an invalid or
       // duplicate name is never reported here.
       throw new PermissionDeniedException("null user is not registered");
    }
    
    
    /**
     * Logging in the null user is always refused.
     */
    public Caller login(String password, Caller caller)
       throws RemoteException, AuthenticationFailureException,
              PermissionDeniedException
    {
       if(logger.isLoggable(Level.FINER)) {
          // Only whether a password was given is traced; the caller object is logged as passed.
          logger.entering(CLASS, "login", new Object[] {(password == null ? "null" : "****"), caller});
          logger.exiting(CLASS, "login");
       }
       // PermissionDeniedException rather than AuthenticationFailureException: the refusal does
       // not depend on the password, so a correct password fails the same way.
       throw new PermissionDeniedException("can't login a null user");
    }

    /**
     * Logging in the null user is always refused.
     */
    public String[] login(String password)
       throws RemoteException, AuthenticationFailureException,
              PermissionDeniedException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "login", (password == null ? "null" : "****"));
          logger.exiting(CLASS, "login");
       }
       // This overload never returns a String array; it fails exactly like the Caller overload.
       throw new PermissionDeniedException("can't login a null user");
    }

    
    /**
     * Does nothing for the null user.
     */
    public void logout()
       throws RemoteException
    {
       // Accepted as a no-op so that shutdown paths can call logout on any User without
       // special-casing.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "logout");
          logger.exiting(CLASS, "logout");
       }
    }
    
    /**
     * Does nothing for the null user.
     */
    public void logout(Caller caller)
       throws RemoteException
    {
       // The caller is not validated, and PermissionDeniedException, which the interface allows,
       // is never thrown.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "logout", caller);
          logger.exiting(CLASS, "logout");
       }
    }
    
    
    
    
 
    /**
     * Always fails, the null user is not registered.
     */
    public void changePassword(
       String oldPassword, String newPassword)
       throws RemoteException, AuthenticationFailureException,
              InvalidPasswordException
    {
       if(logger.isLoggable(Level.FINER)) {
          // Each password is masked on its own. For example, old password null and new password
          // "x" are traced as ["null", "****"].
          logger.entering(CLASS, "changePassword", 
                            new Object[] { (oldPassword == null ? "null" : "****"),
                                           (newPassword == null ? "null" : "****")} );
          logger.exiting(CLASS, "changePassword");
       }
       // This uses AuthenticationFailureException while setPassword uses
       // PermissionDeniedException, so a handler for one of these methods will not catch the
       // other's refusal.
       throw new AuthenticationFailureException("not registered"); 
    }
     
    /**
     * Always refused, the null user is not registered.
     */
    public void setPassword(
       String newPassword, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidPasswordException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "setPassword", new Object[] { (newPassword == null ? "null" : "****"),
                                           caller});
          logger.exiting(CLASS, "setPassword");
       }
       // The caller's rights are not examined; every caller gets the same refusal.
       throw new PermissionDeniedException("not registered"); 
    }
    
    
    
    /**
     * Returns if the passed Caller is logged in.
     */
    public boolean isLoggedIn(Caller caller, long timeInMillis)
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          // The long is boxed so it can sit in the Object array passed to entering.
          logger.entering(CLASS, "isLoggedIn", new Object[] {caller, new Long(timeInMillis) });
          logger.exiting(CLASS, "isLoggedIn");
       }
       // False for every caller and every time value, so no session can be considered live for a
       // null user.
       return false;
    } 
    
    /**
     * Always <code>false</code> for the null user.
     */
    public boolean isValidSessionKey(String sessionKey, long timeInMillis) throws RemoteException   {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isValidSessionKey", new Object[] {sessionKey, new Long(timeInMillis) });
          logger.exiting(CLASS, "isValidSessionKey");
       }
       // No session key string, empty or not, is accepted.
       return false;
    } 

    /**
     * Returns if the passed Caller is logged in with a secure connection
     */
    public boolean isLoggedInSecure(Caller caller, long timeInMillis)
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isLoggedInSecure", new Object[] {caller, new Long(timeInMillis) });
          logger.exiting(CLASS, "isLoggedInSecure");
       }
       // Secure login implies login, and isLoggedIn is already always false.
       return false;
    }

    /**
     * Always false for the null user.
     */
    public boolean isValidSecureSessionKey(String secureSessionKey, long timeInMillis)
       throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isValidSecureSessionKey", new Object[] { secureSessionKey, new Long(timeInMillis) });
          logger.exiting(CLASS, "isValidSecureSessionKey");
       }

       // Same answer as isValidSessionKey, regardless of the key or time given.
       return false;
    }

     
    /**
     * The null user has no persistent attributes; always returns <code>null</code>.
     */
    public String getPersistent(
       String group, String attribute, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistent", new Object[] {group, attribute, caller });
          logger.exiting(CLASS, "getPersistent");
       }

       // Matches the interface's documented result for an attribute that is not set, so callers
       // see the null user as having no attributes.
       return null;
    }


    /**
     * Ignored for the null user.
     */
    public void setPersistent(
       String group, String attribute, String value, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException, IllegalArgumentException
    {
       // The value is dropped without an exception, so callers observe success. Only checkAccess
       // reports write access as refused.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "setPersistent", new Object[] {group, attribute, value, caller });
          logger.exiting(CLASS, "setPersistent");
       }
    }

    /**
     * The null user has no persistent groups; always returns <code>null</code>.
     */
    public Map<String, String> getPersistentGroup(
       String group, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistentGroup", new Object[] {group, caller });
          logger.exiting(CLASS, "getPersistentGroup");
       }
       
       // Null, not an empty map, so callers that iterate the result must test for null first.
       return null;
    }

    /**
     * The null user has no persistent groups; always returns <code>null</code>.
     */
    public Dictionary getPersistent(
       String group, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistent", new Object[] {group, caller });
          logger.exiting(CLASS, "getPersistent");
       }
       // Like the Map variant, this yields null rather than an empty Dictionary.
       return null;
    }

    /**
     * Ignored for the null user.
     */
    public void setPersistentGroup(
       String group, Map<String, String> attributes, boolean removeOthers, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException,
              ClassCastException, IllegalArgumentException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "setPersistent", new Object[] { group, attributes, new Boolean(removeOthers), caller });
          logger.exiting(CLASS, "setPersistent");
       }
    }

    /**
     * Ignored for the null user.
     */
    public void setPersistent(
       String group, Dictionary attributes, boolean removeOthers, Caller caller)
       throws RemoteException, PermissionDeniedException,
              InvalidSessionKeyException,
              ClassCastException, IllegalArgumentException
    {
       if(logger.isLoggable(Level.FINER)) {
          // Even with removeOthers true, nothing is removed, since nothing is stored.
          logger.entering(CLASS, "setPersistent", new Object[] { group, attributes, new Boolean(removeOthers), caller });
          logger.exiting(CLASS, "setPersistent");
       }
    }
    
    /**
     * Returns a list of persistent group names which has attribute values on this user.
     * @throws RemoteException 
     */
    public String[] getPersistentGroupNames(Caller caller) throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistentGroupNames", caller);
          logger.exiting(CLASS, "getPersistentGroupNames");
       }
       
        // Never null, unlike the group getters above that return null. An empty loop over the
        // result needs no check.
        return emptyStringArray;
    }

    /**
     * Returns a list of persistent group names which has attribute values on this user.
     * @throws RemoteException 
     */
    public String[] getPersistentGroupNames() throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistentGroupNames");
          logger.exiting(CLASS, "getPersistentGroupNames");
       }
       
        // Same shared empty array as the Caller overload.
        return emptyStringArray;
    }


    /**
     * Returns list of attribute names of the specified persistent group.
     * @throws RemoteException 
     */
    public String[] getPersistentAttributeNames(String group, Caller caller) throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistentAttributeNames", new Object[] { group, caller });
          logger.exiting(CLASS, "getPersistentAttributeNames");
       }
        // Empty for any group name, including null, since the argument is only logged.
        return emptyStringArray;
    }

    /**
     * Returns list of attribute names of the specified persistent group.
     * @throws RemoteException 
     */
    public String[] getPersistentAttributeNames(String group) throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPersistentAttributeNames", group);
          logger.exiting(CLASS, "getPersistentAttributeNames");
       }
        // Same result as the Caller overload for the same group.
        return emptyStringArray;
    }

    /**
     * Read access is allowed; write access is refused with a
     * PermissionDeniedException.
     */
    public void checkAccess( boolean persistent, String group, String attribute, boolean read, Caller caller)
       throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "checkAccess", new Object[] { new Boolean(persistent), group, attribute, new Boolean(read), caller });
          logger.exiting(CLASS, "checkAccess");
       }
       // Only the read flag matters. With read true the method returns normally; with read false
       // it throws, whatever persistent, group, attribute or caller are.
       if (!read) {
          throw new PermissionDeniedException("can't write on null user");
       }
    }

    /**
     * Locking is always refused for the null user.
     */
    public String lockPersistent( String group, String attribute, long timeout, Caller caller)
       throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "lockPersistent", new Object[] { group, attribute, new Long(timeout), caller });
          logger.exiting(CLASS, "lockPersistent");
       }
       // No lock session key is ever issued, so there is never anything for unlockPersistent to
       // release.
       throw new PermissionDeniedException("can't lock on null user");

    }

    /**
     * Does nothing for the null user.
     */
    public void unlockPersistent( String lockSessionKey) throws RemoteException
    {
       // Accepts any key, including null or one never issued, and does nothing.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "unlockPersistent", lockSessionKey );
          logger.exiting(CLASS, "unlockPersistent");
       }
    }

    /**
     * Does nothing for the null user.
     */
    public void mergeAnonymousData(Caller anonymousCaller, Caller caller) throws RemoteException
    {
       // Neither caller is inspected, so a merge into or out of a null user has no effect.
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "mergeAnonymousData", new Object[] { anonymousCaller, caller });
          logger.exiting(CLASS, "mergeAnonymousData");
       }
    }

    /**
     * The anonymous id is only logged; no data moves.
     */
    public void mergeAnonymousData(UserId anonymousUserId) throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "mergeAnonymousData", anonymousUserId);
          logger.exiting(CLASS, "mergeAnonymousData");
       }
    }

    public EJBHome getEJBHome() throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getEJBHome");
          logger.exiting(CLASS, "getEJBHome");
       }
       throw new RuntimeException("NullUser.getEJBHome is not implemented");
    }

    public Object getPrimaryKey() throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getPrimaryKey");
          logger.exiting(CLASS, "getPrimaryKey");
       }
        // The primary key is the same UserId reference that getUserId returns.
        return userId;
    }

    public void remove() throws RemoteException, RemoveException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "remove");
          logger.exiting(CLASS, "remove");
       }
       throw new RuntimeException("NullUser.remove is not implemented");
    }

    public Handle getHandle() throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "getHandle");
          logger.exiting(CLASS, "getHandle");
       }
       throw new RuntimeException("NullUser.getHandle is not implemented");
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
       if(logger.isLoggable(Level.FINER)) {
          logger.entering(CLASS, "isIdentical", obj);
          logger.exiting(CLASS, "isIdentical");
       }
        // Reports false for every argument, including a reference to this same object.
        return false;
    }
}
