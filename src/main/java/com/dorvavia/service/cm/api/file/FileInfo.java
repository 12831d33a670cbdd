package com.dorvavia.service.cm.api.file;

/**
 * Information about a stored file. Times are in milliseconds.
 */
public interface FileInfo
{
    public String getURI();

    public String getMimeType();

    public long getLength();

    /**
     * The MD5 checksum (16 bytes), or null when unknown.
     */
    public byte[] getChecksum();

    public long getCreationTime();

    public long getModifiedTime();

    public long getAccessTime();
}
