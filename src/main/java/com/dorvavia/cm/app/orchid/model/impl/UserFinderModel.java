/*
 * Finds users through the user server, turns them into UserInfo objects through a
 * PrincipalInfoBuilder, sorts them by name and serves them in fixed-size pages. init must run
 * first, because it creates the builder and the empty list. findUserIds replaces the stored list,
 * which the paging, page-name and interval-select methods all read. Filters added with addFilter
 * go to the builder, which findUserIds and getUserInfo use and getUserInfoUnfiltered bypasses.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.PrincipalInfoBuilder;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.util.UserFilter;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserFinderModel extends CMModel {

    private static final String CLASS = UserFinderModel.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);
    
    private PrincipalInfoBuilder pih;
    /**
     * This is the number of users per page that getPageNames and getUserIds use.
     */
    private int pageSize = 20;
    /** If more than this many users are in the list, the ids of users should be shown in an interval selectbox.
     * Default is 40.
     */
    public static final int DEFAULT_MAX_USERS_BEFORE_INTERVAL_SELECT = 40;
    /**
     * This starts at the same value as the public constant, but setMaxUsersBeforeIntervalSelect
     * can change it.
     */
    private int maxUsersBeforeIntervalSelect = 40;

    private List users;

    @Override
    public void init(OrchidContext oc) {
        super.init(oc);

        // The builder exists only after init, so calling getUserInfo or addFilter earlier throws
        // NullPointerException.
        pih = new PrincipalInfoBuilder(userServer, cmServer, userId);
        users = new ArrayList();
    }

    public UserInfo getUserInfo(UserId userId) {
        return pih.getUserInfo(userId);
    }
    
    /**
     * Get user info object without filtering. Behaves like getUserInfo, except doesn't
     * check if users fulfills filter requirements.
     * @param userId userId for user
     * @return UserInfo for user, or null if the user could not be fetched
     */
    public UserInfo getUserInfoUnfiltered(UserId userId) {
        try {
            User user = userServer.getUserByUserId(userId);

            // This uses the static builder method, so filters added to pih are not applied.
            return PrincipalInfoBuilder.getUserInfo(cmServer, user);
        }
        catch (Exception re) {
            logger.logp(Level.WARNING, CLASS, "getUserDataUnfiltered", "Could not get user " + userId, re);
            return null;
        }
    }
    
    
    public UserId getUserIdFromString(String userIdString) {
    	return (UserId) PrincipalIdFactory.createPrincipalId(userIdString);
    }
    
    public void findUserIds(boolean allUsers, String loginName) {
    	// An empty starting array means a failed lookup leaves no ids, and because the list is
    	// still rebuilt below, a failed search clears the previous results.
    	UserId[] ids = new UserId[0];
    	
    	try {
	    	if (!allUsers) {
	    		
	    		// For CM users, a null, empty or whitespace-only login name falls back to all
	    		// users with isCMUser set to true. Otherwise both the CM flag and the login name
	    		// must match.
	    		if (loginName != null && loginName.trim().length() > 0) {
	    			ids = userServer.findUserIdsByAttributeValues(
	                        new String[] { "CMUser", "user" }, new String[] { "isCMUser", "loginName" },
	                        new String[] { "true", loginName }, caller);
	    		}
	    		else {
	    			ids = userServer.findUserIdsByAttributeValue("CMUser", "isCMUser", "true",
	                        caller);
	            }
	    	}
	    	else {
	    		// Here the login name is not trimmed, so only null or empty names are replaced by
	    		// "%", while whitespace is searched as given.
	    		if (loginName == null || loginName.length() == 0) {
	    			loginName = "%";
	    		}
	    		
                ids = userServer.findUserIdsByAttributeValue("user", "loginName", loginName, caller);
	    	}
    	}
        catch (PermissionDeniedException pde) {
            logger.logp(Level.WARNING, CLASS, "findUserIds", "Could not get users", pde);
        }
        catch (InvalidSessionKeyException iske) {
            logger.logp(Level.WARNING, CLASS, "findUserIds", "Could not get users", iske);
        }
        catch (RemoteException re) {
            logger.logp(Level.WARNING, CLASS, "findUserIds", "Could not get users", re);
        }
        
        // This runs after the try block, so the list is replaced even when the lookup failed and
        // was logged.
        users = getFilteredUsersList(ids);
        Collections.sort(users, new UserComparator());
    }
    
    
    
    protected List getFilteredUsersList(UserId[] userIds) {
        ArrayList userInfos = new ArrayList();

        // A null array is treated as empty, and ids for which getUserInfo returns null are left
        // out.
        for (int i = 0; userIds != null &&  i < userIds.length; i++) {
        	UserInfo userInfo = getUserInfo(userIds[i]);
            if (userInfo != null) {
                userInfos.add(userInfo);
            }
        }
        return userInfos;
    }
    
    public List getPageNames() {
        ArrayList pageNames = new ArrayList();
        // For example, 45 users with a page size of 20 give pages 0, 1 and 2, covering indexes
        // 0-19, 20-39 and 40-44, with the last page clamped to 44.
        for (int page = 0; page * pageSize < users.size(); page++) {
            int firstInPage = page * pageSize;
            int lastInPage = ((page + 1) * pageSize) - 1;
            if (lastInPage >= users.size()) {
                lastInPage = users.size() - 1;
            }
           

            String firstName = ((UserInfo) users.get(firstInPage)).getNameWithLoginName();                            
            String lastName = ((UserInfo) users.get(lastInPage)).getNameWithLoginName();
            String pageName;
            // A page holding a single user is named by that user alone, without a range.
            if (firstInPage != lastInPage) {
                pageName = firstName + " - " + lastName;
            } else {
                pageName = firstName;
            }
            pageNames.add(pageName);
        }
        return pageNames;
    }
    
    public List getUserIds(int page) {
        // This returns UserInfo objects, not ids. For example, with 45 users, page 2 has offset
        // 40, and the loop stops at 45, giving 5 users. An offset equal to the size gives an empty
        // list.
        if (page < 0) {
            return new ArrayList();
        }
        int offset = page * pageSize;
        if (offset > users.size()) {
            return new ArrayList();
        }
        List pageUsers = new ArrayList();
        int toIndex = offset + pageSize;
        int j = 0;
        for (int i = offset; i < toIndex && i < users.size(); i++) {
            pageUsers.add(users.get(i));
            j++;
        }
        return pageUsers;
    }

    public List getUsersList(int page) {
        return getUserIds(page);
    }

    public List getUsersList() {
        return users;
    }
    
    /** If more than maxUsersBeforeIntervalSelect users are in the list, the ids of users should be shown in an interval selectbox.
     */
    public boolean useIntervalSelect() {
        // The test is strictly greater than: with the default, 40 users gives false and 41 gives
        // true.
        return (users.size() > maxUsersBeforeIntervalSelect);
    }
    
    public void setMaxUsersBeforeIntervalSelect(int maxUsers) {
        this.maxUsersBeforeIntervalSelect = maxUsers;
    }
    
    public int getMaxUSersBeforeIntervalSelect() {
        return this.maxUsersBeforeIntervalSelect;
    }
    
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    public int getPageSize(){
        return pageSize;
    }
    
    public void addFilter(UserFilter filter) {
        pih.addFilter(filter);
    }
    
    public class UserComparator implements Comparator {

        /**
         * Named UserInfo objects sort by name ignoring case, and anything without a name sorts
         * after them, with two unnamed entries comparing equal. For example, "bob", unnamed and
         * "Alice" sort to Alice, bob, then the unnamed one.
         */
        public int compare(Object user1, Object user2) {
            if (user1 instanceof UserInfo && ((UserInfo) user1).getName() != null) {
                if (user2 instanceof UserInfo && ((UserInfo) user2).getName() != null) {
                	return ((UserInfo) user1).getName().compareToIgnoreCase(((UserInfo) user2).getName());
                }
                else {
                   return -1;
                }
            }
            else if (user2 instanceof UserInfo && ((UserInfo) user2).getName() != null) {
               return 1;
            }
            else {
               return 0;
            }
        }
    };
    
}
