package com.dorvavia.statistics.thinclient;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * <p>
 * Caching settings used by thin clients in accessing a statistics server. What
 * settings are available here depends on the type of thin client used.
 * </p>
 */
@PublicApi
public class CacheSettings extends com.dorvavia.statistics.client.CacheSettings {
    /**
     * This is the thin-client name for the client CacheSettings. Every constructor delegates
     * unchanged, so both types hold the same values.
     */
    public CacheSettings() {
        super();
    }

    public CacheSettings(CacheSettings that) {
        super(that);
    }

    public CacheSettings(int remoteGroupAllowedOldness, int defaultMaxGroups) {
        super(remoteGroupAllowedOldness, defaultMaxGroups);
    }

    public String toString() {
        return super.toString();
    }
}
