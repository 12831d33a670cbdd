package com.dorvavia.service.cm.api.file;

/**
 * A cache of files derived from content files (scaled images and the like).
 */
public interface DerivedFileCache
{
    /**
     * The file service holding the derived files, or null if there is no storage.
     */
    public FileService getFileService();

    public DerivedFileStatisticsBean getDerivedFileStatisticsBean();

    public FileServiceStatistics getFileServiceStatisticsBean();

    public DerivedFileLockHandler getDerivedFileLockHandler();
}
