/*
 * Holds two integer cache settings, a remote group allowed oldness and a default maximum group
 * count, as a plain mutable bean; every constructor funnels through the two setters, so the
 * no-argument form yields 60000 and 16.
 */
package com.dorvavia.statistics.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CacheSettings 
{
    private static final int DEFAULT_DEFAULT_MAX_GROUPS = 16;
    private static final int DEFAULT_REMOTE_GROUP_ALLOWED_OLDNESS = 
        60 * 1000;

    private int remoteGroupAllowedOldness;
    private int defaultMaxGroups;

    public CacheSettings()
    {
        this(DEFAULT_REMOTE_GROUP_ALLOWED_OLDNESS, DEFAULT_DEFAULT_MAX_GROUPS);
    }

    /**
     * Copies both values from another instance through its getters; a null argument fails with
     * NullPointerException on the first getter call.
     */
    public CacheSettings(CacheSettings settings)
    {
        this(settings.getRemoteGroupAllowedOldness(), 
                settings.getDefaultMaxGroups());
    }

    public CacheSettings(
            int remoteGroupAllowedOldness,
            int defaultMaxGroups)
    {
        setRemoteGroupAllowedOldness(remoteGroupAllowedOldness);
        setDefaultMaxGroups(defaultMaxGroups);
    }

    public int getRemoteGroupAllowedOldness()
    {
        return remoteGroupAllowedOldness;
    }

    /**
     * Stores the value as given; no range check is made, so zero or negative values are kept.
     */
    public void setRemoteGroupAllowedOldness(int remoteGroupAllowedOldness)
    {
        this.remoteGroupAllowedOldness = remoteGroupAllowedOldness;
    }

    public int getDefaultMaxGroups()
    {
        return defaultMaxGroups;
    }

    public void setDefaultMaxGroups(int defaultMaxGroups)
    {
        this.defaultMaxGroups = defaultMaxGroups;
    }

    @Override
    public String toString()
    {
        return "<remoteGroupAllowedOldness = '" +
            remoteGroupAllowedOldness + "', defaultMaxGroups = '" + 
            defaultMaxGroups + "'>";
    }
}
