package com.dorvavia.data.user.art;

/**
 * A working site of a user: its external id and name.
 */
public class WorkingSiteBean
{
	private String id;
	private String name;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
