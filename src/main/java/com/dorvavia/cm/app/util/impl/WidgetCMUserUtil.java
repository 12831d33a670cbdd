/*
 * Static helpers that link accounts on the user server to their UserData content on the CM server,
 * fetching both servers from the current CMApplication on each call. The link is numeric: a user's
 * integer id is the minor part of its UserData content id, whose major is looked up by the name
 * UserData. getUserData and getUserDataId go from user to content, and getUser goes back. The
 * CM-user flag is a string in the CMUser component, and the home department is the content's
 * security parent.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * Utility methods connecting users on the user server with their user data content.
 */
public class WidgetCMUserUtil {

	protected final static String CLASS = WidgetCMUserUtil.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Casts the ApplicationFactory application to CMApplication, so any other application type
	 * makes this throw ClassCastException.
	 */
	protected static PolicyCMServer getCMServer() {
        return ((CMApplication) ApplicationFactory.getApplication()).getPolicyCMServer();
    }
    
    protected static UserServer getUserServer() {
        return ((CMApplication) ApplicationFactory.getApplication()).getUserServer();
    }
    
	public static UserData getUserData(User user) throws CMException {
		try {
			PolicyCMServer cmServer = getCMServer();
			// Example: UserData major m and integer id 42 give content id m:42.
			ContentId userContentId = new ContentId(cmServer.getMajorByName("UserData"), user.getIntegerId());
			return (UserData) cmServer.getContent(userContentId);
		} catch (RemoteException re) {
			throw new OperationFailureException("Could not get user integer id", re);
		}
	}

	public static Policy getUserDataPolicy(User user) throws CMException {
        try {
            // Finds the policy by an external id equal to the user's principal id string, not by
            // the numeric content id that getUserData uses.
            return getCMServer().getPolicy(new ExternalContentId(user.getUserId().getPrincipalIdString()));
        } catch (RemoteException e) {
            throw new CMException("Couldn't get user ID from user");
        }
    }

    public static User getUser(UserData userData) throws CMException {
		UserServer userServer = getUserServer();
		try {
			// Inverse of getUserData: the minor part of the content id is taken as the user's
			// integer id.
			return userServer.getUserByIntegerId(userData.getContentId().getMinor());
		} catch (RemoteException re) {
			throw new OperationFailureException("Could not get user " + userData.getContentId(), re);
		} catch (FinderException fe) {
			throw new OperationFailureException("Could not find user " + userData.getContentId(), fe);
		}
	}
	
	public static void setCMUser(UserData user, boolean value) throws CMException {
		// Stores the flag as the text true or false, the form that isCMUser reads back.
		user.setComponent("CMUser", "isCMUser", "" + value);
	}
	
	/**
	 * Resolves the user first, so a user-server failure makes this throw
	 * OperationFailureException, although the check itself reads only the component.
	 */
	public static boolean isCMUser(UserData userData) throws CMException {
		User user = getUser(userData);
		return isCMUser(user, userData);
	}

	protected static boolean isCMUser(User user, UserData userData) throws CMException {
		String isCMUser = userData.getComponent("CMUser", "isCMUser");
		// Only a case-insensitive true counts. A missing component or any other text, such as yes
		// or 1, means false.
		if (isCMUser != null && isCMUser.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isCMUser(User user) throws CMException {
		UserData userData = getUserData(user);
		return isCMUser(user, userData);
	}
	
	public static ContentId getHomeDepartmentId(User user) throws CMException {
		UserData userData = getUserData(user);
		return getHomeDepartmentId(userData);
	}

	public static ContentId getHomeDepartmentId(UserData userData) throws CMException {
		// The home department is the UserData content's security parent, so setHomeDepartmentId
		// also changes that security parent.
		return userData.getSecurityParentId();
	}
	
	public static void setHomeDepartmentId(UserData userData, ContentId homeDepartmentId) throws CMException {
		userData.setSecurityParentId(homeDepartmentId);
	}
	
	public static int getUserMajor() {
		// A hard-coded fallback, used only when the major lookup throws CMException; the failure
		// is logged as a warning.
		int userMajor = 18;

		try {
			userMajor = getCMServer().getMajorByName("UserData");
		} catch (CMException cme) {
			logger.logp(Level.WARNING, CLASS, "getUserMajor",
					"Could not get user data major id, defaulting to " + userMajor, cme);
		}
		
		return userMajor;
	}

	/**
	 * Follows the same fallback pattern as getUserMajor, with its own hard-coded default.
	 */
	private static int getInputTemplateMajor() {
		int inputTemplateMajor = 14;
		
		try {
			inputTemplateMajor = getCMServer().getMajorByName("InputTemplate");
		} catch (CMException cme) {
			logger.logp(Level.WARNING, CLASS, "getInputTemplateMajor",
					"Could note get input template major id, defaulting to " + inputTemplateMajor, cme);
		}
		
		return inputTemplateMajor;
	}
	
	public static ContentId getUserEditorInputTemplateId() {
		int inputTemplateMajor = getInputTemplateMajor();
		
		try {
			// The template is found by the external id p.UserEditor within the input template
			// major, and a CMException gives null.
			ExternalContentId id = new ExternalContentId(inputTemplateMajor, "p.UserEditor");

			return getCMServer().findContentIdByExternalId(id);
		} catch (CMException cme) {
			logger.logp(Level.WARNING, CLASS, "getCMUserInputTemplateId", "Could not get CM User input template id", cme);

			return null;
		}
	}

	public static ContentId getUserDataId(UserId userId) {
		int userDataMajor = getUserMajor();

		ContentId userDataId = null;
		// Any failure while looking up the user is logged and leaves the result null.
		try {
			UserServer userServer = getUserServer();
			User user = userServer.getUserByUserId(userId);
			int userDataIntId = user.getIntegerId();
			userDataId = new ContentId(userDataMajor, userDataIntId);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getUserDataId", "Could not get user", e);
		}
		
		return userDataId;
	}
	
	/**
	 * Joins the non-null parts with one space: (Ann, Lee) gives Ann Lee, (Ann, null) gives Ann,
	 * and (null, null) gives null.
	 */
	public static String getFullName(String firstname, String surname) {
	    if (firstname != null) {
	        if (surname != null)
	            return firstname + " " + surname;
	        else
	            return firstname;
	    } else {
	        if (surname != null)
	            return surname;
	        else
	            return null;
	    }
	}
	
    /**
     * Falls back to the login name only when both name parts are null; for example, (alee, null,
     * null) gives alee.
     */
    public static String getFriendlyName(String loginName, String firstname, String surname) {
        String fullname = getFullName(firstname, surname);
        if (fullname != null)
            return fullname;
        else
            return loginName;
    }
}
