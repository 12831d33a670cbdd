/*
 * Mutable value object for a file's MIME type, size and creation, modification and access times,
 * all given to the constructor and each replaceable through its own setter.
 */
package com.dorvavia.cm.adapter;

public class AdaptedFileInfo {
    private long _size;
    private long _creationTime;
    private long _modifiedTime;
    private long _accessTime;
    private String _mimeType;

    /**
     * Arguments come as MIME type, length, creation, modified, access; length is stored as the
     * size, and since the four longs share a type, swapping them compiles but mixes up fields.
     */
    public AdaptedFileInfo(String mimeType, long length, long creationTime, long modifiedTime, long accessTime) {
        this._mimeType = mimeType;
        this._size = length;
        this._creationTime = creationTime;
        this._modifiedTime = modifiedTime;
        this._accessTime = accessTime;
    }

    public long getSize() {
        return _size;
    }

    public void setSize(long size) {
        this._size = size;
    }

    public long getCreationTime() {
        return _creationTime;
    }

    public void setCreationTime(long creationTime) {
        this._creationTime = creationTime;
    }

    public long getModifiedTime() {
        return _modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this._modifiedTime = modifiedTime;
    }

    public long getAccessTime() {
        return _accessTime;
    }

    public void setAccessTime(long accessTime) {
        this._accessTime = accessTime;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public void setMimeType(String mimeType) {
        this._mimeType = mimeType;
    }
}
