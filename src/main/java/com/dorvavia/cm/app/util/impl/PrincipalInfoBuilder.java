/*
 * Turns user and group ids into UserInfo and GroupInfo objects, dropping any principal that a
 * registered filter rejects. Principals are looked up on the UserServer; for users, the UserData
 * content is then read from the PolicyCMServer to fill in names, the CM-user flag and the home
 * department name. The builder keeps the current user id for group ownership and two filter lists,
 * which addFilter fills before lookups. Failures are logged and returned as null rather than
 * thrown.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.GroupFilter;
import com.dorvavia.cm.util.UserFilter;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder for principal information. Checks filters.
 */
public class PrincipalInfoBuilder {
    private static String CLASS = PrincipalInfoBuilder.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);
    
    private UserServer userServer;
	private PolicyCMServer cmServer;
	private UserId userId;
	/**
	 * Filters run in the order they were added, and the first one that rejects a principal makes
	 * the lookup return null.
	 */
	private List userFilters = new ArrayList();
	private List groupFilters = new ArrayList();
  
	public PrincipalInfoBuilder(UserServer userServer, PolicyCMServer cmServer, UserId currentUserId) {
		this.userServer = userServer;
		this.cmServer = cmServer;
		this.userId = currentUserId;
	}
	
	/**
	 * Dispatches on the runtime type of the id, so a null id or a PrincipalId that is neither
	 * UserId nor GroupId yields null.
	 */
	public PrincipalInfo getPrincipalInfo(PrincipalId id) {
	    if (id instanceof UserId) {
	        return getUserInfo((UserId) id);
	    } else if (id instanceof GroupId) {
	        return getGroupInfo((GroupId) id);
	    }
	    
	    return null;
	}
	
	public UserInfo getUserInfo(UserId userId) {
		if (userId == null)
			return null;
		
		try {
			User user = userServer.getUserByUserId(userId);
			
			// Check filters
            for (Iterator filterIter = userFilters.iterator(); filterIter.hasNext(); ) {
				UserFilter filter = (UserFilter)filterIter.next();
				if (!filter.accept(user)) {
					return null;
				}	
			}
			
			// The static overload may itself return null. It may also return a partly filled
			// UserInfo if a step after construction failed.
			return getUserInfo(cmServer, user);
		} catch (Exception e) {
			// Any exception from the lookup, the filters or the building step is logged at WARNING
			// and turned into null.
			logger.logp(Level.WARNING, CLASS, "getUserInfo", "Could not make UserInfo for user " + userId, e);
			return null;
		}
	}

    public GroupInfo getGroupInfo(GroupId groupId) {
        try {
            Group group = userServer.findGroup(groupId);

            for (Iterator filterIter = groupFilters.iterator(); filterIter.hasNext();) {
                GroupFilter filter = (GroupFilter) filterIter.next();
                if (!filter.accept(group)) {
                    return null;
                }
            }

            return getGroupInfo(group);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getGroupInfo", "Could not make GroupInfo for group " + groupId, e);
            return null;
        }
    }

    /**
     * Static, so it works without a builder and without filters. The user data content id pairs
     * the major registered as UserData with the user's integer id; for example, integer id 42
     * gives major:42. If reading that content fails, null is returned. If a later step fails, the
     * UserInfo built so far is returned.
     */
    static public UserInfo getUserInfo(PolicyCMServer cmServer, User user) {
        UserInfo userInfo = null;
        try {
            // Get user data
            ContentId userContentId = new ContentId(
                    cmServer.getMajorByName("UserData"), user.getIntegerId());
            UserData userDataContent = (UserData) cmServer
                    .getContent(userContentId);

            userInfo = new UserInfo(user.getUserId(), userContentId,
                    user.getLoginName(), userDataContent.getFirstname(),
                    userDataContent.getSurname());

            // Set properties
            userInfo.setProperty("iconPath", "/icons/user1.png");

            // Add CM user property
            if (CMUserUtil.isCMUser(userDataContent))
                userInfo.setIsCMUser(true);
            
            ContentId homeDepartmentId = CMUserUtil.getHomeDepartmentId(userDataContent);
            if (homeDepartmentId != null) {
                // Being denied read access to the home department is logged only at FINE and
                // leaves the name unset. Other failures fall through to the outer catch.
                try {
                    ContentRead content = cmServer.getContent(homeDepartmentId);
                    userInfo.setHomeDepartmentName(content.getName());
                } catch (PermissionDeniedException pde) {
                    logger.logp(Level.FINE, CLASS, "getUserInfo", "Not allowed to read home department", pde);
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getUserInfo", "Could not fill UserInfo", e);
        }
        return userInfo;
    }
	
	public GroupInfo getGroupInfo(Group group) {
		try {
		    GroupInfo groupInfo = new GroupInfo(group.getGroupId(), group.getName());
		    // Ownership is checked against the user id given to the constructor, so the same group
		    // can yield a different owner flag for each builder.
		    groupInfo.setOwner(group.isOwner(userId));
			
			// Set properties
		    groupInfo.setProperty("iconPath", "/icons/users1.png");

			return groupInfo;
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getGroupInfo", "Could not make GroupInfo", e);
			return null;
		}
	}
    
	/**
	 * The overload is chosen by the static type of the argument. Filters are only ever added,
	 * never removed.
	 */
	public void addFilter(UserFilter userFilter) {
		userFilters.add(userFilter);
	}
    
	public void addFilter(GroupFilter groupFilter) {
		groupFilters.add(groupFilter);
	}
}
