/*
 * Holds a user's data as a bean with one getter and setter per property. No checks are made, so
 * every field stays null until it is set.
 */
package com.dorvavia.data.user.art;

import java.util.List;

/**
 * The custom model of a user's data content: id, login name, names, email and working sites.
 */
public class UserDataBean
{
	private String id;
	private String loginName;
	private String firstname;
	private String surname;
	private String emailAddress;
	/**
	 * Null until setWorkingSites is called. The getter returns the very list that was set, so
	 * changes made through it show up in the bean.
	 */
	private List<WorkingSiteBean> workingSites;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getFirstname()
	{
		return firstname;
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}

	public String getSurname()
	{
		return surname;
	}

	public void setSurname(String surname)
	{
		this.surname = surname;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public List<WorkingSiteBean> getWorkingSites()
	{
		return workingSites;
	}

	public void setWorkingSites(List<WorkingSiteBean> workingSites)
	{
		this.workingSites = workingSites;
	}
}
