package com.dorvavia.cm.place;

import java.util.Collection;

/**
 * Minimal interface for a User. The only required method is getUserId, which
 * returns a unique identification for the user, but no methods for permission
 * or rights.
 * 
 * It also requires a minimal functionality for getting and setting attributes
 * in order to perform transient user actions.
 * 
 * Attribute group names should be namespace-like.
 */
public interface PlaceUser {

	/** 
	 * Get a identifying string for the user.
	 */
	public String getUserId();
	/** 
	 * Set a string attribute for the user.
	 * 
	 * @param group The attribute group, namespace-like,
     * ("de.my.penetrating.eyes")
	 * @param name The attribute name 
	 * @param property The attribute value
	 */
    public void setAttribute(String group, String name, String property);
	
    /** 
     * Get a string attribute for the user.
     * 
     * @param group The attribute group, namespace-like, 
     * ("de.my.penetrating.eyes")
     * @param name The attribute name 
     */
    public String getAttribute(String group, String name);
	
	/** Get all present groups. */
	public Collection getAttributeGroupNames();
	
	/** Get all attribute names in a group */
	public Collection getAttributeNames(String group);
	    
}
