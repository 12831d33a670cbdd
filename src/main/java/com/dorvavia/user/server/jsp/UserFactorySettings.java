/*
 * Holds the settings for cookies, login and cross-domain user-id handling as a plain mutable bean.
 * Each value sits in a private field with a default and is read and written through a getter and
 * setter pair; the copy constructor duplicates an instance and toString renders one. No method
 * validates or converts anything, so every value is stored exactly as given, and any range or
 * format rule must be kept by the code that sets or reads it. Fields carry no locking and are not
 * volatile, so sharing one instance across threads while setters run needs outside
 * synchronization.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class UserFactorySettings {

    /**
     * Fields without an initializer stay null until set, so on a fresh instance their getters
     * return null while the rest return the defaults below. These are loginNameDomain, p3pHeader,
     * cookieDomain, the two list strings, userIdScramblerKey and storeMasterUserIdUrl.
     */
    private String loginNameDomain;
    private String p3pHeader;
    /**
     * Defaults to the root path "/" rather than null, so a fresh instance already has a usable
     * path value.
     */
    private String cookiePath = "/";
    private String cookieDomain;
    private int cookieVersion = 0;
    private boolean isMasterDomain = true;
    private String userIdCookieName = "userId";
    /**
     * The constant is folded at compile time: 10 * 365 * 24 * 3600 = 315,360,000, which reads as
     * ten 365-day years counted in seconds and fits under Integer.MAX_VALUE (2,147,483,647). The
     * setter accepts any int, including zero or negative values.
     */
    private int userIdCookieMaxAge = 10 * 365 * 24 * 3600;
    private String sessionKeyCookieName = "sessionKey";
    private String secureSessionKeyCookieName = "secureSessionKey";
    private String lastClientCookieName = "lastClient";
    private String loginPage = "Login.jsp";
    /**
     * The default of 10 carries no unit in this class; the setter stores any int unchanged.
     */
    private int sessionKeyCheckTime = 10;
    private boolean requireUserIdCookieToWrite = false;
    /**
     * Both list-like settings are kept as one raw string, and this class does not split, trim or
     * check them. Their separator and format are decided wherever they are read.
     */
    private String forbiddenLoginNamePrefixes;
    private String crossDomainCookieSetterUrlList;
    /**
     * This key and storeMasterUserIdKey start with fixed non-null literals, unlike
     * userIdScramblerKey, which starts null. Their getters therefore return a value even when
     * nothing was configured.
     */
    private String crossDomainCookieSetterKey = "cdcskey";
    /**
     * Both max-time-diff settings default to 3600 with no unit given here; they are plain ints
     * with no bounds.
     */
    private int crossDomainCookieSetterMaxTimeDiff = 3600;
    private String userIdScramblerKey;
    private String storeMasterUserIdKey = "smuikey";
    private int storeMasterUserIdMaxTimeDiff = 3600;
    /**
     * The three probabilities default to 0.0f and are stored as plain floats. Nothing clamps them,
     * so a setter call with 1.5f or -0.2f keeps that value as is.
     */
    private float checkMasterUserIdProbability = 0.0f;
    private float storeMasterUserIdProbability = 0.0f;
    private float storeMasterUserIdForNewUserIdProbability = 0.0f;
    private String storeMasterUserIdUrl;
    /**
     * The two logging flags and invalidateSessionOnLogin default to true, while
     * requireUserIdCookieToWrite defaults to false.
     */
    private boolean logSetCookiesCrossDomainExceptions = true;
    private boolean logStoreMasterUserIdExceptions = true;
    private boolean invalidateSessionOnLogin = true;

    /**
     * Leaves every field at the initializer defaults above.
     */
    public UserFactorySettings() {
    }

    /**
     * Copies every field one by one, and passing null throws NullPointerException at the first
     * field read. Each field is a primitive or an immutable String, so the copy shares nothing
     * mutable with the source, and later setter calls on either leave the other unchanged. A field
     * added to the class must also be added here, or copies will carry its default instead of the
     * source's value.
     */
    public UserFactorySettings(UserFactorySettings other) {
        this.loginNameDomain = other.loginNameDomain;
        this.p3pHeader = other.p3pHeader;
        this.cookiePath = other.cookiePath;
        this.cookieDomain = other.cookieDomain;
        this.cookieVersion = other.cookieVersion;
        this.isMasterDomain = other.isMasterDomain;
        this.userIdCookieName = other.userIdCookieName;
        this.userIdCookieMaxAge = other.userIdCookieMaxAge;
        this.sessionKeyCookieName = other.sessionKeyCookieName;
        this.secureSessionKeyCookieName = other.secureSessionKeyCookieName;
        this.lastClientCookieName = other.lastClientCookieName;
        this.loginPage = other.loginPage;
        this.sessionKeyCheckTime = other.sessionKeyCheckTime;
        this.requireUserIdCookieToWrite = other.requireUserIdCookieToWrite;
        this.forbiddenLoginNamePrefixes = other.forbiddenLoginNamePrefixes;
        this.crossDomainCookieSetterUrlList = other.crossDomainCookieSetterUrlList;
        this.crossDomainCookieSetterKey = other.crossDomainCookieSetterKey;
        this.crossDomainCookieSetterMaxTimeDiff = other.crossDomainCookieSetterMaxTimeDiff;
        this.userIdScramblerKey = other.userIdScramblerKey;
        this.storeMasterUserIdKey = other.storeMasterUserIdKey;
        this.storeMasterUserIdMaxTimeDiff = other.storeMasterUserIdMaxTimeDiff;
        this.checkMasterUserIdProbability = other.checkMasterUserIdProbability;
        this.storeMasterUserIdProbability = other.storeMasterUserIdProbability;
        this.storeMasterUserIdForNewUserIdProbability = other.storeMasterUserIdForNewUserIdProbability;
        this.storeMasterUserIdUrl = other.storeMasterUserIdUrl;
        this.logSetCookiesCrossDomainExceptions = other.logSetCookiesCrossDomainExceptions;
        this.logStoreMasterUserIdExceptions = other.logStoreMasterUserIdExceptions;
        this.invalidateSessionOnLogin = other.invalidateSessionOnLogin;
    }

    public String getLoginNameDomain() {
        return loginNameDomain;
    }

    public void setLoginNameDomain(String loginNameDomain) {
        this.loginNameDomain = loginNameDomain;
    }

    public String getP3pHeader() {
        return p3pHeader;
    }

    public void setP3pHeader(String p3pHeader) {
        this.p3pHeader = p3pHeader;
    }

    public String getCookiePath() {
        return cookiePath;
    }

    public void setCookiePath(String cookiePath) {
        this.cookiePath = cookiePath;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }

    public int getCookieVersion() {
        return cookieVersion;
    }

    public void setCookieVersion(int cookieVersion) {
        this.cookieVersion = cookieVersion;
    }

    /**
     * The field keeps its is-prefix while the accessors are isMasterDomain and setMasterDomain, so
     * bean introspection sees the property as masterDomain.
     */
    public boolean isMasterDomain() {
        return isMasterDomain;
    }

    public void setMasterDomain(boolean masterDomain) {
        isMasterDomain = masterDomain;
    }

    public String getUserIdCookieName() {
        return userIdCookieName;
    }

    public void setUserIdCookieName(String userIdCookieName) {
        this.userIdCookieName = userIdCookieName;
    }

    public int getUserIdCookieMaxAge() {
        return userIdCookieMaxAge;
    }

    public void setUserIdCookieMaxAge(int userIdCookieMaxAge) {
        this.userIdCookieMaxAge = userIdCookieMaxAge;
    }

    public String getSessionKeyCookieName() {
        return sessionKeyCookieName;
    }

    public void setSessionKeyCookieName(String sessionKeyCookieName) {
        this.sessionKeyCookieName = sessionKeyCookieName;
    }

    public String getSecureSessionKeyCookieName() {
        return secureSessionKeyCookieName;
    }

    public void setSecureSessionKeyCookieName(String secureSessionKeyCookieName) {
        this.secureSessionKeyCookieName = secureSessionKeyCookieName;
    }

    public String getLastClientCookieName() {
        return lastClientCookieName;
    }

    public void setLastClientCookieName(String lastClientCookieName) {
        this.lastClientCookieName = lastClientCookieName;
    }

    public String getLoginPage() {
        return loginPage;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }

    public int getSessionKeyCheckTime() {
        return sessionKeyCheckTime;
    }

    public void setSessionKeyCheckTime(int sessionKeyCheckTime) {
        this.sessionKeyCheckTime = sessionKeyCheckTime;
    }

    public boolean isRequireUserIdCookieToWrite() {
        return requireUserIdCookieToWrite;
    }

    public void setRequireUserIdCookieToWrite(boolean requireUserIdCookieToWrite) {
        this.requireUserIdCookieToWrite = requireUserIdCookieToWrite;
    }

    public String getForbiddenLoginNamePrefixes() {
        return forbiddenLoginNamePrefixes;
    }

    public void setForbiddenLoginNamePrefixes(String forbiddenLoginNamePrefixes) {
        this.forbiddenLoginNamePrefixes = forbiddenLoginNamePrefixes;
    }

    public String getCrossDomainCookieSetterUrlList() {
        return crossDomainCookieSetterUrlList;
    }

    public void setCrossDomainCookieSetterUrlList(String crossDomainCookieSetterUrlList) {
        this.crossDomainCookieSetterUrlList = crossDomainCookieSetterUrlList;
    }

    public String getCrossDomainCookieSetterKey() {
        return crossDomainCookieSetterKey;
    }

    public void setCrossDomainCookieSetterKey(String crossDomainCookieSetterKey) {
        this.crossDomainCookieSetterKey = crossDomainCookieSetterKey;
    }

    public int getCrossDomainCookieSetterMaxTimeDiff() {
        return crossDomainCookieSetterMaxTimeDiff;
    }

    public void setCrossDomainCookieSetterMaxTimeDiff(int crossDomainCookieSetterMaxTimeDiff) {
        this.crossDomainCookieSetterMaxTimeDiff = crossDomainCookieSetterMaxTimeDiff;
    }

    public String getUserIdScramblerKey() {
        return userIdScramblerKey;
    }

    public void setUserIdScramblerKey(String userIdScramblerKey) {
        this.userIdScramblerKey = userIdScramblerKey;
    }

    public String getStoreMasterUserIdKey() {
        return storeMasterUserIdKey;
    }

    public void setStoreMasterUserIdKey(String storeMasterUserIdKey) {
        this.storeMasterUserIdKey = storeMasterUserIdKey;
    }

    public int getStoreMasterUserIdMaxTimeDiff() {
        return storeMasterUserIdMaxTimeDiff;
    }

    public void setStoreMasterUserIdMaxTimeDiff(int storeMasterUserIdMaxTimeDiff) {
        this.storeMasterUserIdMaxTimeDiff = storeMasterUserIdMaxTimeDiff;
    }

    public float getCheckMasterUserIdProbability() {
        return checkMasterUserIdProbability;
    }

    public void setCheckMasterUserIdProbability(float checkMasterUserIdProbability) {
        this.checkMasterUserIdProbability = checkMasterUserIdProbability;
    }

    public float getStoreMasterUserIdProbability() {
        return storeMasterUserIdProbability;
    }

    public void setStoreMasterUserIdProbability(float storeMasterUserIdProbability) {
        this.storeMasterUserIdProbability = storeMasterUserIdProbability;
    }

    public float getStoreMasterUserIdForNewUserIdProbability() {
        return storeMasterUserIdForNewUserIdProbability;
    }

    public void setStoreMasterUserIdForNewUserIdProbability(float storeMasterUserIdForNewUserIdProbability) {
        this.storeMasterUserIdForNewUserIdProbability = storeMasterUserIdForNewUserIdProbability;
    }

    public String getStoreMasterUserIdUrl() {
        return storeMasterUserIdUrl;
    }

    public void setStoreMasterUserIdUrl(String storeMasterUserIdUrl) {
        this.storeMasterUserIdUrl = storeMasterUserIdUrl;
    }

    public boolean isLogSetCookiesCrossDomainExceptions() {
        return logSetCookiesCrossDomainExceptions;
    }

    public void setLogSetCookiesCrossDomainExceptions(boolean logSetCookiesCrossDomainExceptions) {
        this.logSetCookiesCrossDomainExceptions = logSetCookiesCrossDomainExceptions;
    }

    public boolean isLogStoreMasterUserIdExceptions() {
        return logStoreMasterUserIdExceptions;
    }

    public void setLogStoreMasterUserIdExceptions(boolean logStoreMasterUserIdExceptions) {
        this.logStoreMasterUserIdExceptions = logStoreMasterUserIdExceptions;
    }

    public boolean isInvalidateSessionOnLogin() {
        return invalidateSessionOnLogin;
    }

    public void setInvalidateSessionOnLogin(boolean invalidateSessionOnLogin) {
        this.invalidateSessionOnLogin = invalidateSessionOnLogin;
    }

    @Override
    public String toString() {
        // Builds one line wrapped in angle brackets, listing every field in declaration order.
        // String values are single-quoted and a null string prints as 'null', so a fresh instance
        // starts with <loginNameDomain='null', p3pHeader='null', cookiePath='/'.
        return "<loginNameDomain='" + loginNameDomain + '\'' +
            ", p3pHeader='" + p3pHeader + '\'' +
            ", cookiePath='" + cookiePath + '\'' +
            ", cookieDomain='" + cookieDomain + '\'' +
            ", cookieVersion=" + cookieVersion +
            ", isMasterDomain=" + isMasterDomain +
            ", userIdCookieName='" + userIdCookieName + '\'' +
            ", userIdCookieMaxAge=" + userIdCookieMaxAge +
            ", sessionKeyCookieName='" + sessionKeyCookieName + '\'' +
            ", secureSessionKeyCookieName='" + secureSessionKeyCookieName + '\'' +
            ", lastClientCookieName='" + lastClientCookieName + '\'' +
            ", loginPage='" + loginPage + '\'' +
            ", sessionKeyCheckTime=" + sessionKeyCheckTime +
            ", requireUserIdCookieToWrite=" + requireUserIdCookieToWrite +
            ", forbiddenLoginNamePrefixes='" + forbiddenLoginNamePrefixes + '\'' +
            ", crossDomainCookieSetterUrlList='" + crossDomainCookieSetterUrlList + '\'' +
            ", crossDomainCookieSetterKey='" + crossDomainCookieSetterKey + '\'' +
            ", crossDomainCookieSetterMaxTimeDiff=" + crossDomainCookieSetterMaxTimeDiff +
            ", userIdScramblerKey='" + userIdScramblerKey + '\'' +
            ", storeMasterUserIdKey='" + storeMasterUserIdKey + '\'' +
            ", storeMasterUserIdMaxTimeDiff=" + storeMasterUserIdMaxTimeDiff +
            ", checkMasterUserIdProbability=" + checkMasterUserIdProbability +
            ", storeMasterUserIdProbability=" + storeMasterUserIdProbability +
            ", storeMasterUserIdForNewUserIdProbability=" + storeMasterUserIdForNewUserIdProbability +
            ", storeMasterUserIdUrl='" + storeMasterUserIdUrl + '\'' +
            ", logSetCookiesCrossDomainExceptions=" + logSetCookiesCrossDomainExceptions +
            ", logStoreMasterUserIdExceptions=" + logStoreMasterUserIdExceptions +
            ", invalidateSessionOnLogin=" + invalidateSessionOnLogin +
            '>';
    }
}
