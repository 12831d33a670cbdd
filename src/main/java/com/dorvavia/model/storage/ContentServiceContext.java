package com.dorvavia.model.storage;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.server.ContentRepository;

/**
 * Storage context implementation for {@link StorageInServiceContent}.
 * <p/>
 * Not necessary if you're fine with using the default, ie major "Article".
 * To specify another one, instantiate this object and pass it as the storage context.
 */
public class ContentServiceContext {

    protected int _viewId;

    protected long _viewTime;

    /**
     * -1 means the major id is not yet resolved. getMajor looks it up once by name and caches it
     * here.
     */
    protected int _major = -1;

    protected String _majorName;

    protected boolean _useVersionedData;

    protected int _versionHistory;

    protected ContentId _securityId;


    /**
     * @param viewId the id of the view to be used
     * @param viewTime the view time to be used
     * @param majorName the major name to be used
     * @param securityParent id of the parent to derive security settings from
     * @param useVersionedData whether new content uses versioned data
     * @param versionHistory the version history setting for new content
     */
    public ContentServiceContext(int viewId, long viewTime, String majorName, ContentId securityParent, boolean useVersionedData, int versionHistory) {
        // The name is required because getMajor resolves the major id from it.
        if (majorName == null) {
            throw new IllegalArgumentException("Can't create context with null major");
        }

        _viewId         = viewId;
        _viewTime       = viewTime;
        _majorName      = majorName;
        _useVersionedData = useVersionedData;
        _versionHistory = versionHistory;
        _securityId      = securityParent;
    }


    public int getViewId() {
        return _viewId;
    }

    public long getViewTime() {
        return _viewTime;
    }

    public String getMajorName() {
        return _majorName;
    }

    /**
     * Resolves on the first call and caches the id, so the repository passed to later calls is not
     * used. An unknown name throws and leaves the id unresolved, so the next call looks it up
     * again.
     */
    public int getMajor(ContentRepository contentRepository) {
        if (_major < 0) {
            MajorInfo mi = contentRepository.getMajorService().getMajorByName(_majorName);

            if (mi == null) {
                throw new IllegalArgumentException("Major " + getMajorName() + " doesn't exist");
            }

            _major = mi.getId();
        }

        return _major;
    }

    /**
     * @return the version history setting used for new content
     */
    public int getVersionHistory() {
        return _versionHistory;
    }

    public boolean useVersionedData() {
        return _useVersionedData;
    }

    /**
     * Id of the parent to derive security settings from
     */
    public ContentId getSecurityId() {
        return _securityId;
    }
}
