/*
 * Exposes the requested status, as code and text, plus realization to management, on top of
 * ServiceControlMBean.
 */
package com.dorvavia.application;

import com.dorvavia.management.ServiceControlMBean;

public interface ApplicationComponentControlMBean extends ServiceControlMBean
{
    int getRequestedStatusCode();
    String getRequestedStatusString();

    int realizeStatus();

    boolean isStatusRealized();
}
