/*
 * Keeps a bounded, synchronized cache of User objects keyed by UserId and routes the user server's
 * convenience overloads into a few operations that subclasses supply. getUserByUserId reads the
 * cache and, on a miss, builds the user with createUser(UserId) and stores it; createUser() does
 * the same for a freshly generated id. Single-value find and retrieval calls become one-element
 * arrays plus an operations array filled with 2 before reaching the full forms. Every
 * loginAndMerge overload ends in the three-argument Caller form once any non-null domain is
 * rejected, while the master-id methods and the EJBObject methods throw
 * UnsupportedOperationException.
 */
package com.dorvavia.user.server;

import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.util.IdGenerator;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;

/**
 * Common actions in user servers, mainly caching user objects for
 * quicker access. This class contains a number of methods which are
 * implemented as body-less extension points.
 *
 * Use features of this class if you intend to implement your own
 * session beans or any kind of remote access to a user server.
 */
public abstract class UserServerBase implements UserServer
{
    /**
     * Message shared by the EJBObject methods at the end of this class, none of which this class
     * supports.
     */
    private static final String EJB_UNSUPPORTED = 
        "EJB operations are unsupported";
    private static final String UNSUPPORTED_METHOD =
        "This method is no longer supported";

    /** Non-synchronized LRU user cache. */
    private final Map _rawUserCache;

    /** User cache map, Map supports concurrency. */
    private final Map _userCache;

    /** Id generator. */
    private final IdGenerator _idGenerator;

    /**
     * Creates an empty user server.
     *
     * @param userCacheSize the maximum number of users to cache.
     *
     * @param applicationName the application name used by the id generator.
     *
     * @param clientName the client name used by the id generator.
     */
    protected UserServerBase(int userCacheSize,
                             String applicationName,
                             String clientName)
    {
        // _rawUserCache is kept only as the backing map; every read and write below goes through
        // the synchronized wrapper _userCache, so the LRU structure is not touched directly after
        // construction.
        _idGenerator = new IdGenerator(applicationName, clientName);

        // Create a non-synchronized LRU user cache
        _rawUserCache =
            new LRUCache(userCacheSize);

        // Wrap to support concurrency
        _userCache =
            Collections.synchronizedMap(_rawUserCache);
    }

    /**
     * Creates a new UserId object.
     * @return a unique userId value.
     */
    public UserId createUserId()
    {
        // Wraps the generator's id in a UserId; no cache entry is made here, which happens only
        // when a user is fetched through getUserByUserId.
        return new UserId(_idGenerator.createId());
    }

    /**
     * Creates a new, empty user with a newly generated userId.
     *
     * @return a new, empty user.
     */
    public User createUser()
    {
        // Because the id was just generated, the cache lookup is expected to miss, so this path
        // runs createUser(UserId) and caches the result; a fresh id X yields a new empty user that
        // later getUserByUserId(X) calls return from the cache while it is still held there.
        return getUserByUserId(createUserId());
    }

    /**
     * Fetches or creates the user object corresponding to the provided
     * UserId. Note that user objects are cached.
    */
    public User getUserByUserId(UserId uid)
    {
        // Reads through the synchronized wrapper; null means no entry is currently held for uid,
        // either because it was never fetched or because it is no longer kept under the size limit
        // given to the constructor.
        User user = (User) _userCache.get(uid);

        if (user == null) {
            // A miss for an id fetched earlier whose entry is gone also creates a fresh object, so
            // the same id can map to different User instances over time.
            user = createUser(uid);

            // Stores the new user so later lookups for uid return this same instance.
            _userCache.put(uid, user);            
        }

        return user;
    }
    
    /**
     * Creates a new empty user object carrying the provided id.  Holds
     * at least pure user data storage and cache data management.
     * All users are created by this method.
     */
    protected abstract User createUser(UserId id);

    /**
     * Returns a caller object representing a suitable caller, for example
     * taken from the current context.
     */
    protected abstract Caller getContextCaller();

    // Implementation -----------------------------------------------

    public Caller loginAndMerge(String loginName, String password,
                                Caller callerContext)
        throws RemoteException,
               CreateException,
               FinderException,
               AuthenticationFailureException,
               PermissionDeniedException
    {
        // Passes a null domain so the four-argument overload below gets through the domain check
        // and reaches the three-argument Caller form.
        return loginAndMerge(loginName, password, null, callerContext);
    }

    public Caller loginAndMerge(String loginName, String password,
                                String domain,
                                Caller callerContext)
        throws RemoteException,
               CreateException,
               FinderException,
               AuthenticationFailureException,
               PermissionDeniedException
    {
        // Delegates to the Object[]-returning overload; element 0 must be a User and elements 1
        // and 2 Strings, or the casts below throw ClassCastException.
        Object[] result = loginAndMerge(callerContext, loginName, password,
                                        domain);

        // Builds a new Caller from the merged user's id and the two returned strings, so the
        // callerContext passed in is not what comes back.
        Caller caller = new Caller(((User) result[0]).getUserId(),
                                   (String) result[1],
                                   (String) result[2]);

        return caller;

    }

    public UserId[] findUserIdsByAttributeValue(String attributeGroup,
                                                String attribute,
                                                String attributeValue)
        throws RemoteException,
               PermissionDeniedException
    {
        try
        {
            // This overload has no Caller parameter, so it takes one from getContextCaller, which
            // each subclass defines.
            return findUserIdsByAttributeValue(attributeGroup,
               attribute, attributeValue, getContextCaller());
        }
        catch (InvalidSessionKeyException iske)
        {
            // Converted because this overload's throws clause does not include
            // InvalidSessionKeyException; the original exception is attached as the cause.
            throw new PermissionDeniedException("Invalid session key",
                                                iske);
        }
    }

    public UserId[]
        findUserIdsByAttributeValue(String attributeGroup,
                                    String attribute,
                                    String attributeValue,
                                    Caller caller)
        throws RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // Single values become one-element arrays so the plural method serves both forms.
        String[] attributeGroups = { attributeGroup };
        String[] attributes = { attribute };
        String[] attributeValues = { attributeValue };

        return
            findUserIdsByAttributeValues(attributeGroups, attributes,
                                         attributeValues, caller);

    }

    /**
     * Sizes the operations array from attributeGroups alone, so the full form receives one
     * operation per group whatever the lengths of the other two arrays; a null attributeGroups
     * throws NullPointerException here.
     */
    public UserId[]
        findUserIdsByAttributeValues(String[] attributeGroups,
                                     String[] attributes,
                                     String[] attributeValues,
                                     Caller caller)
        throws RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // Every attribute is matched with operator 2
        int[] operations = new int[attributeGroups.length];
        Arrays.fill(operations, 2);

        return
            findUserIdsByAttributeValues(attributeGroups, attributes, operations,
                                         attributeValues, caller);
    }

    public Collection findUsersByAttributeValue(String attributeGroup,
                                                String attribute,
                                                String attributeValue,
                                                Caller caller)
        throws FinderException,
               RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // Same one-element wrapping; the plural overload then adds the default operation code 2.
        return findUsersByAttributeValues(new String[] { attributeGroup },
                                          new String[] { attribute },
                                          new String[] { attributeValue },
                                          caller);
    }

    public Collection findUsersByAttributeValues(String[] attributeGroups,
                                                 String[] attributes,
                                                 String[] attributeValues,
                                                 Caller caller)
        throws FinderException,
               RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // As in the UserId variant, one operation per attribute group, all set to 2, and a null
        // attributeGroups array throws NullPointerException.
        int[] operations = new int[attributeGroups.length];
        Arrays.fill(operations, 2);

        return
            findUsersByAttributeValues(attributeGroups, attributes, operations,
                                       attributeValues, caller);
    }

    public Collection
        getPersistentFromUsersWithAttributeValue(String retrievedGroup,
                                                 String retrievedAttribute,
                                                 String findGroup,
                                                 String findAttribute,
                                                 String findValue,
                                                 Caller caller)
        throws RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // Both the retrieved group and attribute and the find criterion become one-element arrays;
        // the seven-argument form then receives one matching find operation.
        return
            getPersistentFromUsersWithAttributeValues(new String[] { retrievedGroup},
                                                      new String[] { retrievedAttribute },
                                                      new String[] { findGroup },
                                                      new String[] { findAttribute },
                                                      new String[] { findValue },
                                                      caller);
    }

    public Collection
        getPersistentFromUsersWithAttributeValues(String[] retrievedGroups,
                String[] retrievedAttributes,
                String[] findGroups,
                String[] findAttributes,
                String[] findValues,
                Caller caller)
        throws RemoteException,
               PermissionDeniedException,
               InvalidSessionKeyException
    {
        // Only the find criteria get operations, sized by findGroups; the retrieved groups and
        // attributes pass through unchanged.
        int[] findOperations = new int[findGroups.length];
        Arrays.fill(findOperations, 2);

        return
            getPersistentFromUsersWithAttributeValues(retrievedGroups,
                retrievedAttributes, findGroups, findAttributes, findOperations,
                findValues, caller);
    }

    public Object[] loginAndMerge(UserId oldUserId,
                                  String loginName,
                                  String password)
        throws RemoteException,
               CreateException,
               FinderException,
               AuthenticationFailureException,
               PermissionDeniedException
    {
        // A null domain lets the chain pass the domain check in the Caller overload.
        return loginAndMerge(oldUserId, loginName, password, null);
    }

    public Object[] loginAndMerge(UserId oldUserId,
                                  String loginName,
                                  String password,
                                  String domain)
        throws RemoteException,
               CreateException,
               FinderException,
               AuthenticationFailureException,
               PermissionDeniedException
    {
        // Wraps the old id in a Caller whose second argument is null, so id-based and Caller-based
        // merges share one path.
        return loginAndMerge(
            new Caller(oldUserId, null), loginName, password, domain);
    }

    public Object[] loginAndMerge(Caller oldCaller,
                                  String loginName,
                                  String password,
                                  String domain)
        throws RemoteException,
               CreateException,
               FinderException,
               AuthenticationFailureException,
               PermissionDeniedException
    {
        // Any non-null domain is refused with FinderException before a login is attempted; only
        // null continues.
        if (domain != null) {
            throw new FinderException("Login domains not currently working");
        }

        // Ends in the three-argument overload, which this class leaves to subclasses.
        return loginAndMerge(oldCaller, loginName, password);
    }

    public User getUserByLoginName(String loginName, String domain)
        throws RemoteException,
               FinderException
    {
        if (domain != null) {
            // Unlike the login path, a non-null domain here is reported as RemoteException rather
            // than FinderException.
            throw new RemoteException("Login domains have been deprecated");
        }

        // A null domain falls through to the single-argument lookup that subclasses provide.
        return getUserByLoginName(loginName);
    }

    /**
     * Not supported.
     */
    public UserId lookupMasterUserId(String remoteDomain, UserId remoteId)
    {
        // UnsupportedOperationException is unchecked, so these methods declare no throws clause
        // and callers only see the failure at runtime.
        throw new UnsupportedOperationException(UNSUPPORTED_METHOD);
    }

    /**
     * Not supported.
     */
    public void storeMasterUserId(String remoteDomain, UserId remoteId,
                                  UserId userId)
    {
        throw new UnsupportedOperationException(UNSUPPORTED_METHOD);
    }

    public EJBHome getEJBHome()
    {
        // Each EJBObject method below fails the same way, so an instance cannot supply an EJB
        // home, handle, primary key or identity check.
        throw new UnsupportedOperationException(EJB_UNSUPPORTED);
    }

    public Handle getHandle()
    {
        throw new UnsupportedOperationException(EJB_UNSUPPORTED);
    }

    public Object getPrimaryKey()
    {
        throw new UnsupportedOperationException(EJB_UNSUPPORTED);
    }

    public boolean isIdentical(EJBObject obj)
    {
        throw new UnsupportedOperationException(EJB_UNSUPPORTED);
    }

    public void remove()
    {
        throw new UnsupportedOperationException(EJB_UNSUPPORTED);
    }
}
