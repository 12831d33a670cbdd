/*
 * Provides a base for a user server in which most overloads only fill in defaults and forward to a
 * more general variant, so subclasses implement just the core operations. Single-attribute finders
 * wrap their arguments into one-element arrays and forward to the array forms, which give every
 * criterion match mode 2 before forwarding again. Login-domain variants accept only a null domain
 * and reject any other value. Calls with no explicit Caller take one from getContextCaller, and
 * the nested UserAbstract applies the same pattern to a single user identified by its UserId.
 */
package com.dorvavia.user.service2server;

import com.dorvavia.common.collections.DictionaryUtil;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;

public abstract class UserServerAbstract implements UserServer {

	/**
	 * Creates the id first, then looks the user up by that id, so any failure in either step
	 * propagates to the caller.
	 */
	public User createUser() throws CreateException, RemoteException {
		return getUserByUserId(createUserId());
	}

    public Caller loginAndMerge(String loginName, String password, Caller caller)
	        throws RemoteException, CreateException, FinderException,
            AuthenticationFailureException, PermissionDeniedException {
	    // A null domain makes the four-argument form pass the domain check and reach the
	    // three-argument Caller form.
	    return loginAndMerge(loginName, password, null, caller);
    }

    public Caller loginAndMerge(String loginName, String password,
            String loginNameDomain, Caller caller)
            throws RemoteException, CreateException, FinderException,
            AuthenticationFailureException, PermissionDeniedException {
		// The result array must hold a User at index 0 and Strings at indexes 1 and 2, or the
		// casts below throw ClassCastException.
		Object[] result = loginAndMerge(caller, loginName, password,
		        loginNameDomain);
		// Only the merged user's id is kept from element 0; elements 1 and 2 become the new
		// Caller's remaining two arguments.
		return new Caller(((User) result[0]).getUserId(),
		        (String) result[1], (String) result[2]);
	}

	public com.dorvavia.user.server.UserId[] findUserIdsByAttributeValue(
	        final String attributeGroup,
	        final String attributeName,
            final String attributeValue)
            throws RemoteException, PermissionDeniedException {

        // Uses the context caller, and reports its invalid session key as a
        // PermissionDeniedException so this overload keeps the narrower throws clause.
        try {
	        return findUserIdsByAttributeValue(attributeGroup, attributeName,
	                attributeValue, getContextCaller());
        } catch (InvalidSessionKeyException iske) {
            throw new PermissionDeniedException("Invalid session key", iske);
        }
	}

    public com.dorvavia.user.server.UserId[] findUserIdsByAttributeValue(
            final String attributeGroup,
            final String attributeName,
            final String attributeValue,
            final Caller caller)
            throws RemoteException,
                PermissionDeniedException,
                InvalidSessionKeyException {
        // Each single value becomes a one-element array, so exactly one criterion is searched.
        return findUserIdsByAttributeValues(new String[] {attributeGroup},
                new String[] {attributeName},
                new String[] {attributeValue},
                caller);
    }

	public com.dorvavia.user.server.UserId[] findUserIdsByAttributeValues(
			final String[] groups, final String[] names, final String[] values,
            final Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {

	    // One match mode per entry in groups; names and values are not length-checked here and are
	    // assumed parallel to groups. A null groups array throws NullPointerException at this
	    // line.
	    int[] matchModes = new int[groups.length];
	    // Every criterion gets match mode 2; for example, three groups give matchModes {2, 2, 2}.
	    Arrays.fill(matchModes, 2);

	    return findUserIdsByAttributeValues(groups, names, matchModes, values,
	            caller);
    }

    public Collection findUsersByAttributeValue(String group,
                                                String name,
                                                String value,
                                                Caller caller)
            throws FinderException,
            RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        // Wraps the one search criterion into arrays, like the UserId finder above, but returns a
        // Collection.
        return findUsersByAttributeValues(new String[] {group},
                new String[] {name},
                new String[] {value},
                caller);
    }

    public Collection findUsersByAttributeValues(String[] groups,
                                                 String[] names,
                                                 String[] values,
                                                 Caller caller)
            throws FinderException,
            RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        // Sized from groups alone, like the UserId variant; a null groups array fails here with
        // NullPointerException.
        int[] matchModes = new int[groups.length];
	    Arrays.fill(matchModes, 2);

        return findUsersByAttributeValues(groups, names, matchModes, values,
                caller);
    }

    public Collection getPersistentFromUsersWithAttributeValue(
            final String returningAttributeGroup,
            final String returningAttributeName,
            final String searchAttributeGroup,
            final String searchAttributeName,
            final String searchAttributeValue,
            final Caller caller)
            throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException {
        // Both the attribute to return and the single search criterion become one-element arrays.
        return getPersistentFromUsersWithAttributeValues(
                new String[] {returningAttributeGroup},
                new String[] {returningAttributeName},
                new String[] {searchAttributeGroup},
                new String[] {searchAttributeName},
                new String[] {searchAttributeValue},
                caller);
    }

    public Collection getPersistentFromUsersWithAttributeValues(
            final String[] returningAttributeGroups,
            final String[] returningAttributeNames,
            final String[] searchAttributeGroups,
            final String[] searchAttributeNames,
            final String[] searchAttributeValues,
            final Caller caller)
            throws RemoteException,
                PermissionDeniedException,
                InvalidSessionKeyException {
        // Match modes follow the search arrays, not the returning arrays, which may have a
        // different length.
        int[] matchModes = new int[searchAttributeGroups.length];
        Arrays.fill(matchModes, 2);

        return getPersistentFromUsersWithAttributeValues(
                returningAttributeGroups,
                returningAttributeNames,
                searchAttributeGroups,
                searchAttributeNames,
                matchModes,
                searchAttributeValues,
                caller);
    }

	/**
	 * The null domain lets the call pass the domain check further down.
	 */
	public Object[] loginAndMerge(final UserId oldUserId, final String loginName,
	        final String password) throws RemoteException, CreateException,
            FinderException, AuthenticationFailureException, PermissionDeniedException {
        return loginAndMerge(oldUserId, loginName, password, null);
    }

    public Object[] loginAndMerge(final UserId oldUserId,
                                  final String loginName,
                                  final String password,
                                  final String loginNameDomain)
            throws RemoteException,
            CreateException,
            FinderException,
            AuthenticationFailureException,
            PermissionDeniedException {
	    // The old user is represented by a Caller with a null session key, since only its id is
	    // known here.
	    return loginAndMerge(new Caller(oldUserId, null), loginName, password,
	            loginNameDomain);
	}

    public Object[] loginAndMerge(final Caller oldCaller,
                                  final String loginName,
                                  final String password,
                                  final String loginNameDomain)
            throws RemoteException,
            CreateException,
            FinderException,
            AuthenticationFailureException,
            PermissionDeniedException {
        // Any non-null domain is refused before authentication is attempted, so no login or merge
        // happens.
        if (loginNameDomain != null) {
            throw new FinderException("Login domains not currently working");
        }

        return loginAndMerge(oldCaller, loginName, password);
    }

    public User getUserByLoginName(String loginName, String loginNameDomain)
            throws RemoteException, FinderException {
        // Unlike the login path, which throws FinderException, a non-null domain here is reported
        // as RemoteException.
        if (loginNameDomain != null) {
            throw new RemoteException("Login domains have been deprecated");
        } else {
            return getUserByLoginName(loginName);
        }
    }

	/* -- EJBObject convenience methods --------------------------------------- */

	public EJBHome getEJBHome() {
		// Each of these EJBObject-style methods fails with an unchecked RuntimeException, so
		// callers must not treat this server as a real EJB object.
		throw new RuntimeException("This is not an ejb object!");
	}

	public Object getPrimaryKey() {
		throw new RuntimeException("This is not an ejb object!");
	}

	public void remove() {
		throw new RuntimeException("This is not an ejb object!");
	}

	public Handle getHandle() {
		throw new RuntimeException("This is not an ejb object!");
	}

	public boolean isIdentical(EJBObject other) {
		throw new RuntimeException("This is not an ejb object!");
	}

    /**
     * Supplies the Caller used by every overload here and in UserAbstract that takes no explicit
     * Caller.
     */
    protected abstract Caller getContextCaller() throws RemoteException;

    /**
     * Base user implementation; the context-less calls delegate to their
     * Caller-taking variants using the context caller.
     */
	protected abstract class UserAbstract implements User {

	    /**
	     * Attribute group holding the login name and the LDAP flag read below.
	     */
	    public static final String ATTRG_USER = "user";
	    public static final String ATTR_LOGIN_NAME = "loginName";
	    public static final String ATTR_IS_LDAPUSER = "isLdapUser";

	    /**
	     * Fixed at construction; every Caller built inside this class for its own user uses this
	     * id.
	     */
	    protected final UserId _userId;

	    protected UserAbstract(final UserId userId) {
	        _userId = userId;
	    }

		public com.dorvavia.user.server.UserId getUserId() {
		    return _userId;
		}

	    public Dictionary getPersistent(String attributeGroup, Caller caller)
			    throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
	    	// The group is copied into a fresh Hashtable, so changing the returned Dictionary does
	    	// not change the group's Map; Hashtable throws NullPointerException on any null key or
	    	// value in it.
	    	return new Hashtable(getPersistentGroup(attributeGroup, caller));
	    }

	    public boolean isValidSessionKey(String sessionKeyString, long timeout)
	            throws RemoteException {
            // Pairs this user's id with the given key, so a key that belongs to another user is
            // checked against this user.
            return isLoggedIn(new Caller(_userId, sessionKeyString), timeout);
	    }

	    public int getIntegerId() throws RemoteException {
	        // Only PermissionDeniedException is converted here, since getIntegerId(Caller)
	        // declares no InvalidSessionKeyException.
	        try {
	            return getIntegerId(getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
	        }
	    }

	    public void changePassword(String oldPassword, String newPassword)
	            throws RemoteException, AuthenticationFailureException,
                InvalidPasswordException {
	        // Both checked failures become RemoteException so the public signature stays within
	        // its declared exceptions; the cause is kept for diagnosis.
	        try {
	            changePassword(oldPassword, newPassword, getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
	    }

	    public String getLoginName() throws RemoteException {
	        try {
	            return getLoginName(getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
	    }

	    public boolean isLdapUser() throws RemoteException {
	        try {
	            return isLdapUser(getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
	    }

	    public String[] getPersistentGroupNames() throws RemoteException {
	        // No conversion is needed because the Caller-taking variant declares only
	        // RemoteException.
	        return getPersistentGroupNames(getContextCaller());
	    }

	    public String[] getPersistentAttributeNames(String group)
	            throws RemoteException {
	        return getPersistentAttributeNames(group, getContextCaller());
	    }

	    public boolean isAnonymous() throws RemoteException {
	        try {
	            return isAnonymous(getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
	    }

	    public boolean isRegistered() throws RemoteException {
	        try {
	            return isRegistered(getContextCaller());
	        } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
	    }

	    public String[] login(String password)
                throws RemoteException,
                AuthenticationFailureException,
                PermissionDeniedException {
	        // The new Caller carries the keys produced by the login; the context caller is not
	        // updated by this method.
	        Caller newCaller = login(password, getContextCaller());
	        // Returns a two-element array: index 0 is the session key, index 1 the secure session
	        // key.
	        return new String[] {newCaller.getSessionKey(),
	                newCaller.getSecureSessionKey()};
        }

        public void register(String loginName, String password)
                throws AlreadyRegisteredException,
                RemoteException, NotUniqueException, InvalidLoginNameException,
                InvalidPasswordException {
            try {
                register(loginName, password, getContextCaller());
            } catch (PermissionDeniedException pde) {
	            throw new RemoteException("Permission denied", pde);
            } catch (InvalidSessionKeyException iske) {
                throw new RemoteException("Invalid sessionkey", iske);
            }
        }

        public void mergeAnonymousData(final UserId anonymousUserId)
                throws RemoteException {
            // The anonymous user is wrapped in a Caller with a null session key and merged into
            // the user of the context caller.
            mergeAnonymousData(new Caller(anonymousUserId, null),
                    getContextCaller());
        }

        public String getLoginName(String loginNameDomain)
                throws RemoteException {
            // A non-null domain yields null rather than an exception, so callers cannot tell it
            // apart from an unregistered user.
            return loginNameDomain == null ? getLoginName() : null;
        }

        public String getLoginNameDomain() throws RemoteException {
            // Always null, matching the refusal of every non-null domain elsewhere in this class.
            return null;
        }

        public void register(String loginName,
                             String password,
                             String loginNameDomain)
                throws
                AlreadyRegisteredException,
                RemoteException,
                NotUniqueException,
                InvalidLoginNameException,
                InvalidPasswordException {
            // Rejected before register is reached, so nothing is stored for a domain login.
            if (loginNameDomain != null) {
                throw new RemoteException("Login domains have been deprecated");
            }
            register(loginName, password);
        }

		public String getLoginName(final Caller caller)
	            throws InvalidSessionKeyException, PermissionDeniedException, RemoteException {
	        // The login name is kept as the loginName attribute in the user group, so it can be
	        // read like any other persistent value.
	        return getPersistent(ATTRG_USER, ATTR_LOGIN_NAME, caller);
	    }

		public boolean isLdapUser(final Caller caller)
	            throws InvalidSessionKeyException, PermissionDeniedException, RemoteException {
	        // Only the exact string "true" counts; null, "TRUE" or "yes" all give false.
	        return "true".equals(getPersistent(ATTRG_USER, ATTR_IS_LDAPUSER, caller));
	    }

	    public boolean isAnonymous(final Caller caller)
	            throws InvalidSessionKeyException, PermissionDeniedException, RemoteException {
	        // Anonymous is defined purely as not registered, so both checks rest on the same
	        // login-name read.
	        return !isRegistered(caller);
	    }

	    public boolean isRegistered(final Caller caller)
	            throws InvalidSessionKeyException, PermissionDeniedException, RemoteException {
	        // A user counts as registered once a login name is stored; for example, an unset
	        // attribute gives null here, so isRegistered is false and isAnonymous is true.
	        return getLoginName(caller) != null;
	    }

		public abstract int getIntegerId(final Caller caller)
	            throws RemoteException, PermissionDeniedException;
		public abstract void changePassword(final String oldPassword,
                final String newPassword,
		                                    final Caller caller)
                throws
                InvalidPasswordException,
		        RemoteException,
		        AuthenticationFailureException,
                PermissionDeniedException, InvalidSessionKeyException;
        public abstract void register(final String newLoginName,
                                      String password,
                                      Caller caller)
                throws
	            AlreadyRegisteredException,
	            RemoteException,
				NotUniqueException,
		        InvalidLoginNameException,
		        InvalidPasswordException,
		        PermissionDeniedException,
                InvalidSessionKeyException;

	    /**
	     * The login name is written through the same persistent-attribute path that
	     * getLoginName(Caller) reads.
	     */
	    public void setLoginName(final String loginName, final Caller caller)
	            throws
                InvalidLoginNameException,
	            RemoteException,
	            NotUniqueException,
	            PermissionDeniedException, InvalidSessionKeyException {
	        setPersistent(ATTRG_USER, ATTR_LOGIN_NAME, loginName, caller);
	    }

	    public void setPersistent(String attributeGroup, Dictionary pairs,
	            boolean removeOthers, Caller caller) throws RemoteException,
	            PermissionDeniedException, InvalidSessionKeyException,
	            ClassCastException, IllegalArgumentException {

	        // The Dictionary is converted to a Map before storing; removeOthers is passed on
	        // unchanged to decide whether attributes missing from pairs are kept.
	        setPersistentGroup(attributeGroup, DictionaryUtil
	                .dictionaryToMap(pairs),
	                removeOthers, caller);
	    }

        /* -- EJBObject convenience methods ------------------------------------- */

		public EJBHome getEJBHome() {
		    // These mirror the outer class's EJBObject-style methods and fail the same way for a
		    // single user.
		    throw new RuntimeException("This is not an ejb object!");
		}

		public Object getPrimaryKey() {
		    throw new RuntimeException("This is not an ejb object!");
		}

		public void remove() {
		    throw new RuntimeException("This is not an ejb object!");
		}

		public Handle getHandle() {
		    throw new RuntimeException("This is not an ejb object!");
		}

		public boolean isIdentical(EJBObject other) {
		    throw new RuntimeException("This is not an ejb object!");
		}
	}
}
