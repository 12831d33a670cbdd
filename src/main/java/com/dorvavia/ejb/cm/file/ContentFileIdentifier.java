package com.dorvavia.ejb.cm.file;

import com.dorvavia.service.cm.api.RealContentId;

/**
 * A file of a content version: the version's id and the file's path within the content.
 */
public class ContentFileIdentifier {
    private final RealContentId _realContentId;
    private final String _path;

    public ContentFileIdentifier(RealContentId realContentId, String path) {
        _realContentId = realContentId;
        _path = path;
    }

    public RealContentId getRealContentId() {
        return _realContentId;
    }

    /**
     * The path within the content, without a leading slash.
     */
    public String getPath() {
        return _path;
    }

    public String toString() {
        return _realContentId + ":" + _path;
    }
}
