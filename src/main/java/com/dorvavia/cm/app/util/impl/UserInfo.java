package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.user.server.UserId;

/**
 * Class holding information about a user
 */
public class UserInfo extends PrincipalInfo
{
	// True if user is a CMUser 
	private boolean isCMUser = false;
	
	/** Home department */
	private String homeDepartmentName;
	
	/** The integer id, and the id of the user data content  */
	private ContentId userDataContentId;
	
	/** Name for login */
	private String loginName;

	/** User's full name */
	private String firstname;
	private String surname;

	/**
	 * The login name goes to the superclass as the stored name. getName is overridden, so that
	 * field is not what callers see.
	 */
	public UserInfo(UserId userId, ContentId userDataContentId, String loginName, String firstname, String surname) {
	    super(userId, loginName);
		this.userDataContentId = userDataContentId;
		this.loginName = loginName;
		this.firstname = firstname;
		this.surname = surname;
	}

	/**
	 * The shorter constructor leaves isCMUser false and homeDepartmentName null.
	 */
	public UserInfo(UserId userId, ContentId userDataContentId, String loginName, String firstname, String surname, boolean isCMUser, String homeDepartmentName) {
		this(userId, userDataContentId, loginName, firstname, surname);
		this.isCMUser = isCMUser;
		this.homeDepartmentName = homeDepartmentName;
	}
	
	/**
	 * @return The user id
	 */
	public UserId getUserId() {
		// The cast holds because both constructors accept only a UserId.
		return (UserId)getPrincipalId();
	}
	
	/**
	 * @return The integer id, i.e the id the content with contentid = userid
	 */
	public int getIntegerId() {
		// The integer id is the minor part of the user data content id. This throws
		// NullPointerException if that id was set to null.
		return userDataContentId.getMinor();
	}
	
	public String getLoginName() {
		return loginName;
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public String getSurname() {
		return surname;
	}
	
	/**
	 * Full name like "First Last".
	 */
	public String getFullName() {
	    return CMUserUtil.getFullName(firstname, surname);
	}
	
	/**
	 * @see PrincipalInfo#getName()
	 */
	@Override
	public String getName() {
	    // The result is a friendly name built from the parts, not the login name held by the
	    // superclass.
	    return CMUserUtil.getFriendlyName(loginName, firstname, surname);
	}
	
	/**
	 * Full name like "First Last - [loginName]".
	 */
	public String getNameWithLoginName() {
	    return CMUserUtil.getFullnameWithLoginName(loginName, firstname, surname);
	}
    
    public String getMetaDataString() {
        // Login name, a comma and two spaces, then the content id string, e.g. "jdoe,  " followed
        // by the id string.
        return loginName + ",  " + userDataContentId.getContentIdString();
    }
	
	public ContentId getUserDataContentId() {
		return userDataContentId;
	}
	
	public void setUserDataContentId(ContentId contentId) {
		this.userDataContentId = contentId;
	}
	
	public void setIsCMUser(boolean isCMUser) {
		this.isCMUser = isCMUser;
	}
	
	public boolean isCMUser() {
		return isCMUser;
	}

	public void setHomeDepartmentName(String homeDepartmentName) {
		this.homeDepartmentName = homeDepartmentName; 
	}
	
	public String getHomeDepartmentName() {
		return homeDepartmentName;
	}
}
