package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Map;

import javax.ejb.EJBObject;

/**
 * This is the user interface. A user object implementing this
 * interface contains information about one user. Each user has a user
 * principal associated with it, represented by an object of the
 * UserId class or any subclass thereof.
 * The user knows its user principal and hence, its user id.
 */

@PublicApi
public interface User
   extends EJBObject
{
   /**
    * Persistent group and attribute names are limited to 32 characters each. Constants used as
    * names must stay within this limit; for example, "registrationTime" is 16 characters. These
    * are compile-time constants, so code compiled against them keeps the old value until it is
    * recompiled.
    */
   final static int PERSISTENT_GROUP_NAME_MAXLEN = 32;
   static final int PERSISTENT_ATTRIBUTE_NAME_MAXLEN = 32;

   /**
    * Renaming any of these strings changes the keys used by every implementation of User, and
    * clients compiled earlier keep the old text.
    */
   final static String ATTRG_USER                     = "user";
   final static String ATTR_LOGIN_NAME                = "loginName";
   final static String ATTR_HASHED_PASSWORD           = "hashedPassword";
   final static String ATTR_IS_LDAPUSER               = "isLdapUser";
   final static String ATTR_REGISTRATION              = "registrationTime";
   final static String ATTR_ACTIVE                    = "active";
   final static String ATTR_LAST_LOGIN_TIME           = "lastLoginTime";
   final static String ATTR_NUMBER_OF_LOGINS          = "numberOfLogins";

   /**
    * Returns the user principal id of this user.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public UserId getUserId()
      throws RemoteException;

   /**
    * Return the integer part of the user principal
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public int getIntegerId() throws RemoteException;

   /**
    * Returns the login name of this user.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public String getLoginName()
      throws RemoteException;

  /**
    * Returns the login name of this user depending on the domain option.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public String getLoginName(String domain) throws RemoteException;

  /**
    * Returns the domain part of the login name of this user.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public String getLoginNameDomain() throws RemoteException;

   /**
    * Whether this user is anonymous.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public boolean isAnonymous()
      throws RemoteException;
   
   /**
    * Shortcut for <code>!isAnonymous() && !isUnregistered()</code>
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public boolean isRegistered()
      throws RemoteException;
   
   /**
    * Whether this user is an unregistered user.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public boolean isUnregistered()
      throws RemoteException;
   
    /**
     * Whether this user is an ldap login user.
     * 
     * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
     */
  public boolean isLdapUser()
     throws RemoteException;

   /**
    * Register this user with the given login name and password.
    * 
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws AlreadyRegisteredException if user already is registered
    *  
    * @throws InvalidLoginNameException if the login name is not acceptable
    * 
    * @throws NotUniqueException if the login name is not unique
    * 
    * @throws InvalidPasswordException if the password supplied is not acceptable
    */
   public void register(String loginName, String password)
      throws RemoteException, NotUniqueException,
             AlreadyRegisteredException, InvalidLoginNameException,
             InvalidPasswordException;

   /**
    * Register this user with the given login name, password and domain.
    * 
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws AlreadyRegisteredException if user already is registered
    *  
    * @throws InvalidLoginNameException if the login name is not acceptable
    * 
    * @throws NotUniqueException if the login name is not unique
    * 
    * @throws InvalidPasswordException if the password supplied is not acceptable
    */
   public void register(String loginName, String password, String domain)
      throws RemoteException, NotUniqueException,
             AlreadyRegisteredException, InvalidLoginNameException,
             InvalidPasswordException;

   /**
    * Unregister this user.
    * 
     * @param caller The caller initiating the operation.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller is not allowed to unregister this user
    * 
    * @throws InvalidSessionKeyException if the session key contained in the caller object is invalid.
    */
   public void unregister(Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException;

   /**
    * Set the login name of this user to the passed login name.
    * 
     * @param caller The caller initiating the operation.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller is not allowed to change the login name of this user
    * 
    * @throws InvalidSessionKeyException if the session key contained in the caller object is invalid.
    * 
    * @throws NotUniqueException if the login name is not unique
    * 
    * @throws InvalidLoginNameException if the login name is not acceptable
    * 
    */
   public void setLoginName(String loginName, Caller caller)
      throws RemoteException, NotUniqueException, InvalidLoginNameException,
             PermissionDeniedException, InvalidSessionKeyException;
   
   
   /**
    * Log in this user using the given password.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws AuthenticationFailureException if the given password
    *   does not match the one stored.
    * 
    * @throws PermissionDeniedException if the user may not be logged in
    * 
    */
   public Caller login(String password, Caller caller)
      throws RemoteException, AuthenticationFailureException,
             PermissionDeniedException;
   
   /**
    * Log in this user using the given password.
    * 
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws AuthenticationFailureException if the given password
    *   does not match the one stored.
    * 
    * @throws PermissionDeniedException if the user may not be logged in
    * 
    */
   public String[] login(String password)
      throws RemoteException, AuthenticationFailureException,
             PermissionDeniedException;
   
   /**
    * Log out this user.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    *
    */
   public void logout()
      throws RemoteException;
   
   /**
    * Log out using the passed caller object, whether registered
    * or anonymous.
    * @param caller The caller initiating the operation.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller may not log out this user.
    *
    */
   public void logout(Caller caller)
      throws RemoteException, PermissionDeniedException;
   
   

    
 
   /**
    * Change the password of this user.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws AuthenticationFailureException if the given old password does not match
    *  the password stored in the user record.
    *  
    * @throws InvalidPasswordException if the new password does not fulfill the requirements
    */
   public void changePassword(String oldPassword, String newPassword)
      throws RemoteException, AuthenticationFailureException,
             InvalidPasswordException;
    
   /**
    * Set the password of this user.
    * @param caller The caller initiating the operation.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @throws PermissionDeniedException if the caller does not have the right to set the password of this user.
    * @throws InvalidPasswordException if the new password does not fulfill the requirements
    */
   public void setPassword(String newPassword, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidPasswordException;
   
   
   
   /**
    * Returns if the passed Caller is logged in.
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public boolean isLoggedIn(Caller caller, long timeInMillis)
      throws RemoteException;

    /**
     * Returns whether the given session key is valid.
     */
   public boolean isValidSessionKey(String sessionKey, long timeInMillis) throws RemoteException;

   /**
    * Returns if the passed Caller is logged in with a secure connection
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    */
   public boolean isLoggedInSecure(Caller caller, long timeInMillis)
      throws RemoteException;

   /**
    * Returns whether the given secure session key is valid.
    */
   public boolean isValidSecureSessionKey(String secureSessionKey, long timeInMillis)
      throws RemoteException;

    
   /**
    * Get the specified persistent attribute.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller does not have the right to read the persistent attribute.
    * 
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    * 
    * @return <code>null</code> if the attribute is not set.
    */
   public String getPersistent(String group, String attribute, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException;


   /**
    * Set the specified persistent attribute of the specified group.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException   if the caller does not have the right to write the persistent attribute.
    * 
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    * 
    * @throws IllegalArgumentException if the arguments are not acceptable.
    * 
    */
   public void setPersistent(String group, String attribute, String value, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException, IllegalArgumentException;

   /**
    * Get all the persistent attributes of the specified group.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller does not have the right to read the persistent attributes.
    * 
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    */
   public Map<String, String> getPersistentGroup(String group, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException;

   /**
    * Get all the persistent attributes of the specified group.
    * 
    * 
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @throws PermissionDeniedException if the caller does not have the right to read the persistent attributes.
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    */
   public Dictionary getPersistent(String group, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException;

   /**
    * Set many persistent attributes of the specified group at the same time.
    * 
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * 
    * @throws PermissionDeniedException if the caller does not have the right to write the persistent attributes.
    * 
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    * 
     * @param caller The caller initiating the operation.
    * 
    * @param group The persistent data group to modify.
    * 
    * @param attributes A map of key/values pairs to replace or insert into the persistent data storage.
    * 
    * @param removeOthers A boolean indicating if all other attributes not in the attributes Map should
    * be removed from the storage.
    */
   public void setPersistentGroup(String group, Map<String, String> attributes, boolean removeOthers, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException,
             ClassCastException, IllegalArgumentException;

   /**
     * Set many persistent attributes of the specified group at the same time.
     * 
     *
     * @param removeOthers If true other already existing attributes in this
     *    group are removed.
    * @param attributes A map of key/values pairs to replace or insert into the persistent data storage.
    * @param caller The caller initiating the operation.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @throws PermissionDeniedException if the caller does not have the right to write the persistent attributes.
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
    *
    */
   public void setPersistent(String group, Dictionary attributes, boolean removeOthers, Caller caller)
      throws RemoteException, PermissionDeniedException,
             InvalidSessionKeyException,
             ClassCastException, IllegalArgumentException;
    
    /**
     * Returns a list of persistent group names which has attribute values
     * on this user.
     *
    * @param caller The caller initiating the operation.
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    *
     */
    public String[] getPersistentGroupNames(Caller caller)
       throws RemoteException;
    /**
     * Returns a list of persistent group names which has attribute values
     * on this user.
     *
    *
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    *
     */
    public String[] getPersistentGroupNames()
       throws RemoteException;


   /**
     * Returns list of attribute names of the specified persistent
     * group.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
     */
    public String[] getPersistentAttributeNames(String group, Caller caller)
       throws RemoteException;
    /**
     * Returns list of attribute names of the specified persistent
     * group.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
     */
    public String[] getPersistentAttributeNames(String group)
       throws RemoteException;

   /**
     * Checks if given caller has read or write access to a persistent attribute.
     * If access is denied a PermissionDeniedException is thrown.
    * @param read Whether to check if caller has read access (<code>true</code>) or write access (<code>false</code>).
    * @param caller The caller initiating the operation.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @throws PermissionDeniedException if the caller does not have access.
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
     */
    public void checkAccess( boolean persistent, String group, String attribute, boolean read, Caller caller)
       throws RemoteException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Locks a persistent attribute of this user for writing. Returns a session key
     * which can be used to write to the locked attribute. A returned session key
     * must be unlocked by a call to unlockPersistent.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @param timeout A timeout in milliseconds.
    * @param caller The caller initiating the operation.
    * @throws PermissionDeniedException if the caller does not have access.
    * @throws InvalidSessionKeyException if the caller has an invalid session key.
     */
    public String lockPersistent( String group, String attribute, long timeout, Caller caller)
       throws RemoteException, PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Unlocks a previously locked attribute.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
    * @param lockSessionKey The session key previously retrieved from a call to lockPersistent.
     */
    public void unlockPersistent( String lockSessionKey)
       throws RemoteException;

    /**
     * Merge all persistent data from an anonymous caller into persistent data
     * for a registered caller.
    * @param anonymousCaller Caller for user holding persistent data for the anonymous user.
    * @param caller Caller for user which should have persistent data merged into it.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
     */
    public void mergeAnonymousData(Caller anonymousCaller, Caller caller)
       throws RemoteException;
    
    /**
     * Merge all persistent data from an anonymous user into persistent data
     * for this user.
    * @param anonymousUserId User principal object for user holding persistent data for the anonymous user.
    * @throws RemoteException if a communication-related exception occured during the invocation or service is unavailable
     */
    public void mergeAnonymousData(UserId anonymousUserId)
       throws RemoteException;
}
