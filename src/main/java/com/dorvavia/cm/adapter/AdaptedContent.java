/*
 * Mutable holder that pairs a RealContentId with its content data, content and version metadata
 * and a status code; callers fill in most fields through setters after construction.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.RealContentId;

public class AdaptedContent {
    private RealContentId _realContentId;
    private Object _contentData;
    /**
     * Starts as an empty ContentMetadata, so getContentMetadata returns an instance even if
     * nothing was ever set.
     */
    private ContentMetadata _contentMetadata = new ContentMetadata();
    private VersionMetadata _versionMetadata;
    /**
     * Stays 0 until setStatusCode is called.
     */
    private int _statusCode;

    public AdaptedContent(RealContentId realContentId) {
        _realContentId = realContentId;
        // Version metadata is built from the same id passed in; setVersionMetadata can later
        // replace it with any object.
        _versionMetadata = new VersionMetadata(realContentId);
    }

    public RealContentId getRealContentId() {
        return _realContentId;
    }

    /**
     * Null until setContentData is called.
     */
    public Object getContentData() {
        return _contentData;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public void setStatusCode(int statusCode) {
        this._statusCode = statusCode;
    }

    public void setContentData(Object contentData) {
        this._contentData = contentData;
    }

    public ContentMetadata getContentMetadata() {
        return _contentMetadata;
    }

    public void setContentMetadata(ContentMetadata metadata) {
        _contentMetadata = metadata;
    }

    public VersionMetadata getVersionMetadata() {
        return _versionMetadata;
    }

    public void setVersionMetadata(VersionMetadata versionMetadata) {
        this._versionMetadata = versionMetadata;
    }
}
