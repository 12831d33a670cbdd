/*
 * Settings bean for an adapting repository: major id and name, whether changes are recorded, a
 * security parent and a changes update interval. Its MBean interface exposes only the getters, so
 * the setters are reachable only from code.
 */
package com.dorvavia.cm.adapter;

public class AdaptingContentRepositorySettings implements AdaptingContentRepositorySettingsMBean {

    /**
     * Initial value of the changes update interval until setChangesUpdateInterval replaces it.
     */
    public final static long DEFAULT_CHANGES_UPDATE_INTERVAL = 10;
    
    /**
     * These start at the Java defaults (0, null, false) until their setters are called.
     */
    private int _majorId;
    private String _majorName;
    private boolean _recordChanges;
    private String _securityParent;
    private long _changesUpdateInterval = DEFAULT_CHANGES_UPDATE_INTERVAL;

    
    public int getMajorId() {
        return _majorId;
    }

    public void setMajorId(int majorId) {
        this._majorId = majorId;
    }

    public String getMajorName() {
        return _majorName;
    }

    public void setMajorName(String majorName) {
        this._majorName = majorName;
    }

    public boolean getRecordChanges() {
        return _recordChanges;
    }

    public void setRecordChanges(boolean recordChanges) {
        this._recordChanges = recordChanges;
    }

    public String getSecurityParent() {
        return _securityParent;
    }

    public void setSecurityParent(String securityParent) {
        this._securityParent = securityParent;
    }

    public long getChangesUpdateInterval() {
        return _changesUpdateInterval;
    }

    public void setChangesUpdateInterval(long changesUpdateInterval) {
        this._changesUpdateInterval = changesUpdateInterval;
    }
}
