/*
 * Extends the service control with a requested status: realizeStatus tries to reach it,
 * isStatusRealized reports whether current matches requested, and listeners hear requested-status
 * changes.
 */
package com.dorvavia.application;

import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ApplicationComponentControl extends ServiceControl
{
    int getRequestedStatusCode();

    int realizeStatus();

    boolean isStatusRealized();

    void addRequestedStatusChangeListener(StatusChangeListener listener);

    boolean removeRequestedStatusChangeListener(StatusChangeListener listener);
}
