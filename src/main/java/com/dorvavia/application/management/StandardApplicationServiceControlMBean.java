/*
 * Extends the service control management interface with one method that returns an int status.
 */
package com.dorvavia.application.management;

import com.dorvavia.management.ServiceControlMBean;

public interface StandardApplicationServiceControlMBean extends ServiceControlMBean
{
    int realizeStatus();
}
