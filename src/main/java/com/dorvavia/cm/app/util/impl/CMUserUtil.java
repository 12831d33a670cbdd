/*
 * Static helpers that link login users to their UserData content in the CM server, and read or
 * write the CM-user flag and home department stored there. The link is by number: a user's
 * UserData content id has the UserData major and the user's integer id as its minor, and getUser
 * reverses this mapping. The remaining helpers look up major ids with fixed fallbacks, locate the
 * user editor input template, and format display names from first name, surname and login name.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

public class CMUserUtil
{
    protected static final String CLASS = CMUserUtil.class.getName();
    protected static final Logger logger =
           Logger.getLogger(CLASS);

    /**
     * Builds the UserData id from the major named "UserData" and the user's integer id, then casts
     * the loaded content. A CMException from the major lookup or the load propagates, while a
     * RemoteException is wrapped in OperationFailureException.
     */
    public static UserData getUserData(User user, 
                                       PolicyCMServer cmServer) 
    throws CMException 
    {
        try { 
            ContentId userContentId = 
                new ContentId(cmServer.getMajorByName("UserData"), user.getIntegerId());
            return (UserData) cmServer.getContent(userContentId);
        } catch (RemoteException re) {
            throw new OperationFailureException("Could not get user integer id", re);
        } 
    }
    
    public static User getUser(UserData userData, 
                                       UserServer userServer) 
    throws CMException 
    {
        try { 
            // The minor of the UserData content id is the user's integer id, the inverse of
            // getUserData.
            return userServer.getUserByIntegerId(userData.getContentId().getMinor());
        } catch (RemoteException re) {
            throw new OperationFailureException("Could not get user " + 
                    userData.getContentId(), re);
        } catch (FinderException fe) {
            throw new OperationFailureException("Could not find user " + 
                    userData.getContentId(), fe);
        }
    }

    public static void setCMUser(UserData user, boolean value) 
    throws CMException 
    {
        // Stored as the text "true" or "false" in component isCMUser of group CMUser, which
        // isCMUser(UserData) reads back.
        user.setComponent("CMUser", "isCMUser", "" + value);	
    }

    public static boolean isCMUser(UserData userData) throws CMException 
    {
        String isCMUser = userData.getComponent("CMUser", "isCMUser");

        // The comparison ignores case, so "TRUE" counts. A missing component or any other text,
        // such as "yes", reads as false.
        if ((isCMUser != null) && isCMUser.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }
    
    public static boolean isCMUser(User user, 
                                   PolicyCMServer cmServer) 
    throws CMException 
    {
        UserData userData = getUserData(user, cmServer);
        
        return isCMUser(userData);
    }

    public static ContentId getHomeDepartmentId(User user, 
                                                PolicyCMServer cmServer) 
    throws CMException
    {
        UserData userData = getUserData(user, cmServer);

        return getHomeDepartmentId(userData);
    }

    public static ContentId getHomeDepartmentId(UserData userData) 
    throws CMException 
    {
        return userData.getSecurityParentId();
    }

    public static void setHomeDepartmentId(UserData userData, ContentId homeDepartmentId) 
    throws CMException 
    {
        userData.setSecurityParentId(homeDepartmentId);
    }
   
    /**
     * Get the major id for UserData, defaulting to 18 if it cannot be
     * looked up.
     */
    public static int getUserMajor(PolicyCMServer cmServer) 
    {
        // Fallback used when the name lookup throws CMException; the warning reports the value
        // used.
        int userMajor = 18;

        try {
            userMajor = cmServer.getMajorByName("UserData");
        } 
        catch (CMException cme){
            logger.logp(Level.WARNING, CLASS, "getUserMajor", 
             "Could not get user data major id, defaulting to " + userMajor, cme);
        }

    	return userMajor;
    }
    
    private static int getInputTemplateMajor(PolicyCMServer cmServer) 
    {
        // Same fallback pattern as getUserMajor, applied to the "InputTemplate" major.
        int inputTemplateMajor = 14;
        
        try {
            inputTemplateMajor = cmServer.getMajorByName("InputTemplate");
        } 
        catch (CMException cme){
            logger.logp(Level.WARNING, CLASS, "getInputTemplateMajor", 
             "Could note get input template major id, defaulting to " + inputTemplateMajor, cme);
        }
        
        return inputTemplateMajor;
    }

    public static ContentId getUserEditorInputTemplateId(PolicyCMServer cmServer) 
    {
        int inputTemplateMajor = getInputTemplateMajor(cmServer);

        try {
            // The user editor template is found by its external id "p.UserEditor" under the input
            // template major. A lookup failure is logged and returns null, so callers must handle
            // null.
            ExternalContentId id = new ExternalContentId(inputTemplateMajor, "p.UserEditor");
            return cmServer.findContentIdByExternalId(id);
        } 
        catch (CMException cme){
            logger.logp(Level.WARNING, CLASS, "getCMUserInputTemplateId", 
             "Could not get CM User input template id", cme);
            return null;
        }
    }
    
    /**
     * Gets the content id of the UserData matching the specified userId
     * @param userId Id given as param to userserver.getUserByUserId()
     * @param cmServer The CM server that contain the UserData
     * @param userServer the Userserver that contain the user.
     * @return the content id, or null if an error occured
     */
    public static ContentId getUserDataId(UserId userId, PolicyCMServer cmServer, UserServer userServer)
    {
        int userDataMajor = getUserMajor(cmServer);
        ContentId userDataId = null;
        
        // Any exception, including a null user or a failed user server call, is logged and leaves
        // the result null.
        try {
            User user = userServer.getUserByUserId(userId);
            int userDataIntId = user.getIntegerId();
            userDataId = new ContentId(userDataMajor, userDataIntId);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getUserDataId", 
             "Could not get user", e);
        }
            
        return userDataId;
    }
    
    public static String getFullName(String firstname, String surname)
    {
    	// Both parts are joined with one space, so "F" and "L" give "F L". A single non-null part
    	// is returned alone, and null only when both are null.
    	if (firstname != null) {
    		if (surname != null) {
    			return firstname + " " + surname;	
    		} else {
    			return firstname;
    		}
    	} else if (surname != null) {
    		return surname;
    	}
    	
    	return null;
    }
   
    /**
     * Get a user friendly name, either first name + last name or login name if there are no details
     */
    public static String getFriendlyName(   String loginName, 
                                            String firstname, String surname)
    {
        String fullname = getFullName(firstname, surname);
        if (fullname != null){
            return fullname;
        }
        else {
            return loginName;
        }
    }

    public static String getFullnameWithLoginName(   String loginName, 
                                            String firstname, String surname)
    {
        String fullname = getFullName(firstname, surname);
        // With a full name the login is appended in parentheses, so "F L" with login "fl" gives "F
        // L (fl)". Otherwise the login name alone is returned, and it may be null.
        if (fullname != null){
            return new StringBuilder(fullname)
                .append(" (").append(loginName).append(")").toString();
        }
        else {
            return loginName;
        }
    }
}
