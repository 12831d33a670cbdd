package com.dorvavia.user.server.impl;

import com.dorvavia.user.server.UserServer;

/**
 * Implemented by classes that provide a user server.
 */
public interface UserServerProvider {

	/**
	 * Get the underlying user service implementation.
	 * 
	 * @return the user server.
	 */
	UserServer getUserServer();

}
