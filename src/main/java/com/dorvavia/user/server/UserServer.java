package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Remote interface of the user service; as an EJBObject, every method can fail with
 * RemoteException. Lookups often come in pairs with and without a Caller, and the Caller variants
 * also declare InvalidSessionKeyException. The array-taking finders combine their arrays by index:
 * entry i of each array forms one condition, and operators, where given, adds one operator per
 * condition. Of the loginAndMerge overloads, those returning Caller carry the standard and secure
 * session keys in it, while the Object[] ones do not say what the array holds. Several overloads
 * are marked deprecated because login domains are now only labels.
 */
@PublicApi
public interface UserServer extends EJBObject {

    /**
     * Creates a unique UserId.
     * @return A unique UserId
     */
    public abstract UserId createUserId()
        throws RemoteException;

    /**
     * Gets the User object for a UserId.
     * @param userId
     * @return The user object whose user id is <code>userId</code>
     * @see com.dorvavia.user.server.User
     */
    public abstract User getUserByUserId(UserId userId)
        throws CreateException, RemoteException;
    
    /**
     * Creates a new user in the system and returns it.
     * @return a new User
     */
    public abstract User createUser()
        throws CreateException, RemoteException;

    /**
     * Removes the User, with associated UserId <code>userId</code> and all data
     * connected to it.
     */
    public abstract void removeUser(UserId userId, Caller caller)
        throws RemoveException, PermissionDeniedException,
        InvalidSessionKeyException, RemoteException;

    /**
     * Gets the only local user with a certain loginName.
     * @param loginName
     * @return A <code>User</code> whose loginName is <code>loginName</code>
     */
    public abstract User getUserByLoginName(String loginName)
        throws FinderException, RemoteException;

    /**
     * @deprecated Now that domains are just labels when logging in, there is
     *             only one function.
     */
    public abstract User getUserByLoginName(String loginName, String domain)
        throws FinderException, RemoteException;

    /**
     * Lookup by integer id, the reverse of User.getIntegerId. Like the login-name lookup, it
     * declares FinderException.
     */
    public abstract User getUserByIntegerId(int id)
        throws FinderException, RemoteException;

    /**
     * Checks if a non-anonymous user may sign in with certain user id and
     * password.
     * 
     * @param password a possible password to test.
     * @param userId the user id to test; if the password fits that user's
     *            password then return "true".
     * @exception javax.ejb.FinderException if an EJB database problem. 
     * @return true if a non-anonymous user would sign in ok with the same user id.
     */
    public abstract boolean canAuthenticate(UserId userId, String password)
        throws FinderException, RemoteException;
        
    /**
     * Logs in as the user associated with loginName.
     * 
     * If the <code>password</code> doesn't match the user's associated password
     * throws an {@link AuthenticationFailureException}.
     * 
     * Returns a Caller with standard and secure session keys.
     */
    public abstract Caller loginAndMerge(String loginName, String password,
                                    Caller anonymousCaller)
        throws CreateException, FinderException, 
               AuthenticationFailureException,
               PermissionDeniedException, RemoteException;
    
    /**
     * @deprecated use loginAndMerge(Caller anonymousCaller, String loginName, String password)
     */
    public abstract Object[] loginAndMerge(UserId userId, String loginName,
                                    String password)
    throws CreateException, FinderException, 
           AuthenticationFailureException,
           PermissionDeniedException, RemoteException;
    
    /**
     * Logs in as the user associated with username and password.
     * 
     * Will merge data associated with the anonymous caller with this user.
     * 
     * If the <code>password</code> doesn't match the user's associated password
     * throws an {@link AuthenticationFailureException}
     */
    public abstract Object[] loginAndMerge(Caller anonymousCaller, String loginName, String password)
        throws CreateException, FinderException, 
            AuthenticationFailureException,
            PermissionDeniedException, RemoteException;
    
    /**
     * Logs in as the user associated with loginName and
     * password.
     *
     * If the <code>password</code> doesn't match the user's associated password
     * throws an {@link AuthenticationFailureException}.
     * 
     * Returns a Caller with standard and secure session keys.
     */
    public abstract Caller loginAndMerge(String loginName, String password,
                                    String domain, Caller anonymousCaller)
        throws CreateException, FinderException, 
               AuthenticationFailureException,
               PermissionDeniedException, RemoteException;

    /**
     * @deprecated use loginAndMerge(Caller anonymousCaller, String loginName, String password)
     */
    public abstract Object[] loginAndMerge(Caller anonymousCaller,
                                    String loginName,
                                    String domain,
                                    String password)
        throws CreateException, FinderException, 
               AuthenticationFailureException,
               PermissionDeniedException, RemoteException;

    /**
     * @deprecated use loginAndMerge(Caller anonymousCaller, String loginName, String password)
     */
    public abstract Object[] loginAndMerge(UserId userId, String loginName, String domain,
                                    String password)
        throws CreateException, FinderException, 
               AuthenticationFailureException,
               PermissionDeniedException, RemoteException;
    

    /**
     * Neither cache-time lookup takes a Caller, so both can be asked without a session. The group
     * variant omits the attribute name.
     */
    public long getPersistentMaxCacheTime(String caCode,
                                          String etCode,
                                          String attribute)
        throws RemoteException;

    public long getPersistentGroupMaxCacheTime(String caCode,
                                               String etCode)
        throws RemoteException;

    /**
     * Returns all the UserIds of Users that are stored in
     * persistent storage with an (attribute with) attribute
     * with a value value.
     */
    public abstract UserId[] findUserIdsByAttributeValue(String attributeGroup,
                                                   String attribute,
                                                   String value)
            throws PermissionDeniedException, RemoteException;

    /**
     * Returns all the UserIds of Users that are stored in
     * persistent storage with an (attribute with) attribute
     * with a value value.
     */
    public abstract UserId[] findUserIdsByAttributeValue(String attributeGroup,
                                                   String attribute,
                                                   String value,
                                                   Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException,
        RemoteException;

    /**
     * Returns all the UserIds of Users that are stored in
     * persistent storage with all given (attribute with) attributes
     * with values jointly specified by values.
     */
    public abstract UserId[] findUserIdsByAttributeValues
        (String[] attributeGroups,
         String attributes[],
         String[] values,
         Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
        RemoteException;
    
    /**
     * Returns all the UserIds of Users that are stored in
     * persistent storage with all given (attribute with) attributes
     * with values jointly specified by values. Every entry in operators
     * specifies an operator to be used together with the corresponding
     * attribute and value.
     */
    public abstract UserId[] findUserIdsByAttributeValues
        (String[] attributeGroups,
         String attributes[],
         int[] operators,
         String[] values,
         Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
        RemoteException;

    /**
     * Returns all the Users that are stored in
     * persistent storage with an (attribute with) attribute
     * with a value value.
     */
    public abstract Collection<User> findUsersByAttributeValue(
                                                   String attributeGroup,
                                                   String attribute,
                                                   String value,
                                                   Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException,
                   FinderException, RemoteException;

    /**
     * Returns all the Users that are stored in
     * persistent storage with all given (attribute with) attributes
     * with values jointly specified by values.
     */
    public abstract Collection<User> findUsersByAttributeValues
        (String[] attributeGroups,
         String attributes[],
         String[] values,
         Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
        FinderException, RemoteException;
    
    /**
     * Returns all the Users that are stored in
     * persistent storage with all given (attribute with) attributes
     * with values jointly specified by values. Every entry in operators
     * specifies an operator to be used together with the corresponding
     * attribute and value.
     */
    public abstract Collection<User> findUsersByAttributeValues
        (String[] attributeGroups,
         String attributes[],
         int[] operators,
         String[] values,
         Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
    FinderException, RemoteException;

    /**
     * Returns all values with the subtree of
     * (returnAttributeGroup, returnAttribute) where
     * (attributeGroup, attribute) is the anchor.
     */
    public abstract Collection<Object[]> getPersistentFromUsersWithAttributeValue(String attributeGroup,
                                                                           String attribute,
                                                                           String value,
                                                                           String returnAttributeGroup,
                                                                           String returnAttribute,
                                                                           Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException,
                   RemoteException;
    
    /**
     * Returns all values with the subtree of
     * (returnAttributeGroups, returnAttributes) where
     * (attributeGroups, attributes) is the anchor.
     */
    public abstract Collection<Object[]> getPersistentFromUsersWithAttributeValues(String[] attributeGroups,
                                                                    String[] attributes,
                                                                    String[] values,
                                                                    String[] returnAttributeGroups,
                                                                    String[] returnAttributes,
                                                                    Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
           RemoteException;
    
    /**
     * Returns all values with the subtree of
     * (returnAttributeGroups, returnAttributes) where
     * (attributeGroups, attributes) is the anchor.
     */
    public abstract Collection<Object[]> getPersistentFromUsersWithAttributeValues(String[] attributeGroups,
            String[] attributes,
            String[] values,
            String[] returnAttributeGroups,
            int[] operators,
            String[] returnAttributes,
            Caller caller)
    throws PermissionDeniedException, InvalidSessionKeyException,
           RemoteException;

    /**
     * Associates a domain (login name service) with a local user id.
     * @param masterUserId The user id in the source user service.
     * @param userId User id in the target user service. This is
     *               usually a locally created user id.
     */
    public abstract void storeMasterUserId(String domain, UserId masterUserId,
                                 UserId userId)
        throws RemoteException;

    /**
     * Returns the local user id associated with masterUserId
     * in domain, see storeMasterUserId().
     * @return null if there is not associated local user id.
     */
    public abstract UserId lookupMasterUserId(String domain, UserId masterUserId)
        throws RemoteException;

    /**
     * Owners are PrincipalIds, so a UserId, which implements PrincipalId, can own an ACL or a
     * group.
     */
    public abstract Acl createAcl(PrincipalId ownerId)
    throws CreateException, RemoteException;
    
    public abstract Acl findAcl(AclId aclId)
    throws FinderException, RemoteException;

    public abstract Group createGroup(PrincipalId ownerId)
    throws CreateException, RemoteException;
    
    public abstract Group findGroup(GroupId groupId)
    throws FinderException, RemoteException;

    /**
     * Returns ids only; each Group has to be fetched separately with findGroup.
     */
    public abstract GroupId[] getAllGroups()
    throws RemoteException;
    
    /**
     * Returns an array of groups with the provided name.
     * Think SQL LIKE, the string you provide is a pattern
     * that matches group names in the data store.
     */
    public abstract GroupId[] findGroupsByName(String name)
        throws RemoteException;

    /**
     * Member lookup takes any PrincipalId, so passing a UserId lists the groups that user belongs
     * to.
     */
    public abstract GroupId[] findGroupsByMember(PrincipalId memberId)
    throws RemoteException;

    /**
     * Owner lookup also takes any PrincipalId and returns ids only.
     */
    public abstract GroupId[] findGroupsByOwner(PrincipalId ownerId)
    throws RemoteException;
    
    /**
     * Unlike findGroupsByName, which returns an array of pattern matches, this returns a single
     * Group and reports lookup problems through FinderException.
     */
    public abstract Group findGroupByLdapDistinguishedName(String ldapDistinguishedName)
        throws FinderException, RemoteException;
    
    /**
     * Iterate over all groups stored in the user base, that are
     * of type CompositeGroup (i.e. a LDAP group) and returns a
     * collection of them.
     * @return Collection of Group
     * @throws FinderException
     * @throws RemoteException
     */
    public abstract Collection<Group> findAllLdapGroups() throws FinderException, RemoteException;
    
    /**
     * LDAP use for users and for groups is queried separately, and neither call needs a Caller.
     */
    public abstract boolean isConfiguredWithLdap() throws RemoteException;

    public abstract boolean isConfiguredWithLdapGroups() throws RemoteException;

    /**
     * Keyed by login name rather than UserId, and takes no Caller.
     */
    public abstract void refreshLdapUserMapping(String loginName) throws RemoteException;
    
    /**
     * Return a few lines of text with statistics of the user server object,
     * such as the number of users etc.
     */
    public abstract String getStatusString()
        throws RemoteException;
}
