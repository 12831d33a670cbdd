/*
 * Single-method access point for a ThinManager, implemented by StatisticsThinClient; callers must
 * handle ApplicationNotRunningException.
 */
package com.dorvavia.statistics.thinclient;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides means to access a ThinManager.
 */
@PublicApi
public interface ThinManagerClient {
    public ThinManager getThinManager() throws ApplicationNotRunningException;
}
