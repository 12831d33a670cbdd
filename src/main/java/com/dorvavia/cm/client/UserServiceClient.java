package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.ejb.user.service.UserService;

/**
 * Client to use when accessing the UserService.
 */
public interface UserServiceClient extends ApplicationComponent
{
    /**
     * The UserService reached through this application component.
     */
    UserService getUserService();
}
