package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * A PrincipalId is a unique reference to a user or a group of users.
 * The object is a serializable value object (as opposed to an EJB interface).
 */
@PublicApi
public interface PrincipalId extends Serializable {
	
	/**Maximum length of a principal id string.*/
	static int MAX_STRING_LEN = 32;
	
	boolean equals( Object obj);
	
	/**
	 * PrincipalIdFactory.createPrincipalId parses this string form back into an id.
	 */
	String getPrincipalIdString();
	
}
