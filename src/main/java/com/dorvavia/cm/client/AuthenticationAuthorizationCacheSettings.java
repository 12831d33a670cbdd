/*
 * Plain settings bean for the user, group and access-key caches and for secure session keys, with
 * a default for each field and no checking of the values. The copy constructor and toString both
 * cover every field, so a new field has to be added in both. grantPermissionWhenDisconnected is
 * kept as a String, not parsed into a boolean.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Settings for the authentication / authorization cache.
 */
@PublicApi
public class AuthenticationAuthorizationCacheSettings {
    /**
     * 1800 seconds (30 minutes), the default timeout for the user, group and access-key caches.
     */
    public static final int DEFAULT_CACHE_TIMEOUT = 1800;
    /**
     * 10000 entries, the default size for the user, group and access-key caches.
     */
    public static final int DEFAULT_CACHE_SIZE = 10000;
    /**
     * 600 seconds (10 minutes), the default refresh interval for group data and access keys.
     */
    public static final int DEFAULT_DATA_REFRESH_INTERVAL = 600;
    /**
     * The default upper bound on permission caching: 60 seconds.
     */
    public static final int DEFAULT_MAX_PERMISSION_CACHE_TIME = 60;
    /**
     * Held as the text "false" rather than a boolean, matching the String field it initializes.
     */
    public static final String DEFAULT_GRANT_PERMISSION_WHEN_DISCONNECTED = "false";
    /**
     * Session keys are cached for 30 seconds by default.
     */
    public static final int DEFAULT_SESSION_KEY_MAX_CACHE_TIME = 30;
    /**
     * One hour: 3600 seconds by default before a session key is renewed, far longer than the
     * 30-second cache time.
     */
    public static final int DEAFAULT_SESSION_KEY_RENEWAL_TIME = 3600;

    /**
     * The time (seconds) that users will be cached.
     */
    private int userCacheTimeout = DEFAULT_CACHE_TIMEOUT;

    /**
     * Maximum number of users to be cached.
     */
    private int userCacheSize = DEFAULT_CACHE_SIZE;

    /**
     * The time (seconds) that groups will be cached.
     */
    private int groupCacheTimeout = DEFAULT_CACHE_TIMEOUT;

    /**
     * Maximum number of groups to be cached.
     */
    private int groupCacheSize = DEFAULT_CACHE_SIZE;

    /**
     * Interval for refreshing groups and group/user relations.
     */
    private int groupDataRefreshInterval = DEFAULT_DATA_REFRESH_INTERVAL;

    /**
     * The time (seconds) that access keys will be cached.
     */
    private int aclCacheTimeout = DEFAULT_CACHE_TIMEOUT;

    /**
     * Maximum number of access keys to be cached.
     */
    private int aclCacheSize = DEFAULT_CACHE_SIZE;

    /**
     * Interval for refreshing access keys.
     */
    private int aclDataRefreshInterval = DEFAULT_DATA_REFRESH_INTERVAL;

    /**
     * Maximum time (seconds) for permission caching time.
     */
    private int maxPermissionCacheTime = DEFAULT_MAX_PERMISSION_CACHE_TIME;

    /**
     * Set to true to grant all users all permissions when the client is disconnected.
     */
    private String grantPermissionWhenDisconnected = DEFAULT_GRANT_PERMISSION_WHEN_DISCONNECTED;

    /**
     * The time (seconds) that secure session keys are cached.
     */
    private int sessionKeyMaxCacheTime = DEFAULT_SESSION_KEY_MAX_CACHE_TIME;

    /**
     * The time (seconds) after which a session key is renewed.
     */
    private int sessionKeyRenewalTime = DEAFAULT_SESSION_KEY_RENEWAL_TIME;

    /**
     * The name of the client.
     */
    private String clientName;

    /**
     * Leaves every field at its default; clientName stays null.
     */
    public AuthenticationAuthorizationCacheSettings()  {
    }

    /**
     * A null argument throws NullPointerException at the first field read, as declared; all
     * thirteen fields are copied one to one.
     */
    public AuthenticationAuthorizationCacheSettings(AuthenticationAuthorizationCacheSettings settings) throws NullPointerException {
        userCacheTimeout = settings.userCacheTimeout;
        userCacheSize = settings.userCacheSize;
        groupCacheTimeout = settings.groupCacheTimeout;
        groupCacheSize = settings.groupCacheSize;
        groupDataRefreshInterval = settings.groupDataRefreshInterval;
        aclCacheTimeout = settings.aclCacheTimeout;
        aclCacheSize = settings.aclCacheSize;
        aclDataRefreshInterval = settings.aclDataRefreshInterval;
        maxPermissionCacheTime = settings.maxPermissionCacheTime;
        // The String is shared rather than copied, and since Strings are immutable the two objects
        // cannot affect each other through it.
        grantPermissionWhenDisconnected = settings.grantPermissionWhenDisconnected;
        sessionKeyMaxCacheTime = settings.sessionKeyMaxCacheTime;
        sessionKeyRenewalTime = settings.sessionKeyRenewalTime;
        clientName = settings.clientName;
    }

    public int getUserCacheTimeout() {
        return userCacheTimeout;
    }

    /**
     * Like the other setters, this accepts any int, zero or negative included, without checking
     * it.
     */
    public void setUserCacheTimeout(int userCacheTimeout) {
        this.userCacheTimeout = userCacheTimeout;
    }

    public int getUserCacheSize() {
        return userCacheSize;
    }

    public void setUserCacheSize(int userCacheSize) {
        this.userCacheSize = userCacheSize;
    }

    public int getGroupCacheTimeout() {
        return groupCacheTimeout;
    }

    public void setGroupCacheTimeout(int groupCacheTimeout) {
        this.groupCacheTimeout = groupCacheTimeout;
    }

    public int getGroupCacheSize() {
        return groupCacheSize;
    }

    public void setGroupCacheSize(int groupCacheSize) {
        this.groupCacheSize = groupCacheSize;
    }

    public int getGroupDataRefreshInterval() {
        return groupDataRefreshInterval;
    }

    public void setGroupDataRefreshInterval(int groupDataRefreshInterval) {
        this.groupDataRefreshInterval = groupDataRefreshInterval;
    }

    public int getAclCacheTimeout() {
        return aclCacheTimeout;
    }

    public void setAclCacheTimeout(int aclCacheTimeout) {
        this.aclCacheTimeout = aclCacheTimeout;
    }

    public int getAclCacheSize() {
        return aclCacheSize;
    }

    public void setAclCacheSize(int aclCacheSize) {
        this.aclCacheSize = aclCacheSize;
    }

    public int getAclDataRefreshInterval() {
        return aclDataRefreshInterval;
    }

    public void setAclDataRefreshInterval(int aclDataRefreshInterval) {
        this.aclDataRefreshInterval = aclDataRefreshInterval;
    }

    public int getMaxPermissionCacheTime() {
        return maxPermissionCacheTime;
    }

    public void setMaxPermissionCacheTime(int maxPermissionCacheTime) {
        this.maxPermissionCacheTime = maxPermissionCacheTime;
    }

    public String getGrantPermissionWhenDisconnected() {
        return grantPermissionWhenDisconnected;
    }

    /**
     * Any text is stored as given, including null; nothing here turns it into a boolean.
     */
    public void setGrantPermissionWhenDisconnected(String grantPermissionWhenDisconnected) {
        this.grantPermissionWhenDisconnected = grantPermissionWhenDisconnected;
    }

    public int getSessionKeyMaxCacheTime() {
        return sessionKeyMaxCacheTime;
    }

    public void setSessionKeyMaxCacheTime(int sessionKeyMaxCacheTime) {
        this.sessionKeyMaxCacheTime = sessionKeyMaxCacheTime;
    }

    public int getSessionKeyRenewalTime() {
        return sessionKeyRenewalTime;
    }

    public void setSessionKeyRenewalTime(int sessionKeyRenewalTime) {
        this.sessionKeyRenewalTime = sessionKeyRenewalTime;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public String toString() {
        // With defaults this prints "<userCacheTimeout=1800, userCacheSize=10000, ... ,
        // sessionKeyRenewalTime=3600, clientName=null>".
        return "<userCacheTimeout=" + userCacheTimeout +
                ", userCacheSize=" + userCacheSize +
                ", groupCacheTimeout=" + groupCacheTimeout +
                ", groupCacheSize=" + groupCacheSize +
                ", groupDataRefreshInterval=" + groupDataRefreshInterval +
                ", aclCacheTimeout=" + aclCacheTimeout +
                ", aclCacheSize=" + aclCacheSize +
                ", aclDataRefreshInterval=" + aclDataRefreshInterval +
                ", maxPermissionCacheTime=" + maxPermissionCacheTime +
                ", grantPermissionWhenDisconnected=" + grantPermissionWhenDisconnected +
                ", sessionKeyMaxCacheTime=" + sessionKeyMaxCacheTime +
                ", sessionKeyRenewalTime=" + sessionKeyRenewalTime +
                ", clientName=" + clientName +
                '>';
    }
}
