/*
 * Serves users and ids without any backend: users are built as UserDummy objects and held in the
 * base class cache, and the context caller is always Caller.NOBODY_CALLER. Each server-side
 * operation throws UnsupportedOperationException carrying NO_SERVER_CONNECTION, so the only public
 * operations that return normally are createUserId, createUser and getUserByUserId. Base overloads
 * that delegate here, such as the single-value finds and the loginAndMerge chain, therefore end in
 * that same exception once their own checks pass.
 */
package com.dorvavia.user.server;

import java.util.Collection;

/**
 * A server implementation with no actual connection
 */
public class UserServerDummy extends UserServerBase
{
    /** The related throws message. */
    final static String NO_SERVER_CONNECTION =
        "No server connection established";

    /**
     * Creates a new empty dummy UserServer object.
     *
     * @param userCacheSize max number of User objects kept in the
     * cache at a time.
     *
     * @param applicationName application name for use when generating
     * UserId:s.
     *
     * @param clientName client name for use when generating
     * UserId:s.
     */
    public UserServerDummy(int userCacheSize,
                           String applicationName,
                           String clientName)
    {
        // The cache size bounds how many UserDummy objects the base class keeps; ids come from the
        // base generator built from the two names.
        super(userCacheSize, applicationName, clientName);
    }

    /**
     * Called by getUserByUserId on a cache miss; each call makes a new UserDummy, so the base
     * cache is what makes repeated lookups return one instance.
     */
    protected User createUser(UserId id)
    {
        return new UserDummy(id);
    }

    protected Caller getContextCaller()
    {
        // Used by base overloads without a Caller parameter, such as the three-argument
        // findUserIdsByAttributeValue, which then reaches the five-argument form below and throws.
        return Caller.NOBODY_CALLER;
    }

    // Methods from UserServer --------------------------------------

    public boolean canAuthenticate(UserId userId, String password)
    {
        // Throws before looking at any argument, so null or unknown ids fail the same way.
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Acl createAcl(PrincipalId firstOwner)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Group createGroup(PrincipalId firstOwner)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Acl findAcl(AclId aclId)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Collection findAllLdapGroups()
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Group findGroup(GroupId groupId)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public Group findGroupByLdapDistinguishedName(String dn)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public GroupId[] findGroupsByMember(PrincipalId memberId)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public GroupId[] findGroupsByName(String namePattern)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public GroupId[] findGroupsByOwner(PrincipalId ownerId)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * End point of every base findUserIdsByAttributeValue(s) overload; the operations array of 2s
     * built there is not read.
     */
    public UserId[] findUserIdsByAttributeValues(
            String[] attributeGroups, String[] attributes, int[] findOperations,
            String[] attributeValues, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * Likewise the end point of the findUsersByAttributeValue(s) overloads.
     */
    public Collection findUsersByAttributeValues(
            String[] groups, String[] attributes, int[] findOperations,
            String[] attributeValues, Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public GroupId[] getAllGroups()
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * End point of the getPersistentFromUsersWithAttributeValue(s) overloads in the base class.
     */
    public Collection getPersistentFromUsersWithAttributeValues(
            String[] retrievedGroups, String[] retrievedAttributes, String[] findGroups,
            String[] findAttributes, int[] findOperations, String[] findValues,
            Caller caller)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public long getPersistentGroupMaxCacheTime(String groupName, String clientDomain)
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public long getPersistentMaxCacheTime(String groupName, String attrName,
                                          String clientDomain)
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public String getStatusString() 
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public User getUserByIntegerId(int integerId)
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * Reached from the base getUserByLoginName(loginName, domain) when domain is null.
     */
    public User getUserByLoginName(String loginName)
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public boolean isConfiguredWithLdap()
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public boolean isConfiguredWithLdapGroups()
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    /**
     * Final step of every base loginAndMerge chain; with a null domain the caller gets this
     * exception, with a non-null one the base FinderException is thrown first.
     */
    public Object[] loginAndMerge(Caller oldCaller, String loginName, String password)
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void refreshLdapUserMapping(String loginName) 
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }

    public void removeUser(UserId userId, Caller caller)
        
    {
        throw new UnsupportedOperationException(NO_SERVER_CONNECTION);
    }
}
