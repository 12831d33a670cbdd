/*
 * Builds a derived-file cache over an optional local disk directory by wrapping a
 * FileServiceLocalDiskRaw in FileServiceSynchronized. It hands out that service together with a
 * statistics bean and a lock handler, each created once per instance.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.service.cm.api.file.DerivedFileCache;
import com.dorvavia.service.cm.api.file.DerivedFileLockHandler;
import com.dorvavia.service.cm.api.file.DerivedFileStatisticsBean;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.file.FileServiceStatistics;

import java.io.File;

/**
 * Simple implementation of {@link DerivedFileCache}.
 */
public class DerivedFileCacheImpl implements DerivedFileCache {
    private final FileServiceSynchronized _cache;
    private final DerivedFileStatisticsBean _derivedFileStatisticsBean;
    private final DerivedFileLockHandler _derivedFileLockHandler;

    public DerivedFileCacheImpl(File localDiskStorage) {
        // With a null directory no file service is built, so getFileService and
        // getFileServiceStatisticsBean both return null.
        _cache = localDiskStorage != null ?
                new FileServiceSynchronized(
                        new FileServiceLocalDiskRaw(localDiskStorage)) :
                null;
        _derivedFileStatisticsBean = new DerivedFileStatisticsBean();
        _derivedFileLockHandler = new DerivedFileLockHandler();
        // The bean gets the same lock handler that getDerivedFileLockHandler returns, so both hold
        // one shared object.
        _derivedFileStatisticsBean.setLockHandler(_derivedFileLockHandler);
    }

    @Override
    public FileService getFileService() {
        return _cache;
    }

    @Override
    public DerivedFileStatisticsBean getDerivedFileStatisticsBean() {
        return _derivedFileStatisticsBean;
    }

    @Override
    public FileServiceStatistics getFileServiceStatisticsBean() {
        return _cache != null ? getFileServiceStatistics() : null;
    }

    private FileServiceStatistics getFileServiceStatistics() {
        // The cast holds only while getWrappedFileService returns the FileServiceLocalDiskRaw
        // passed in the constructor; the caller reaches this only when _cache is non-null.
        return ((FileServiceLocalDiskRaw)_cache.getWrappedFileService()).getStatisticsBean();
    }

    @Override
    public DerivedFileLockHandler getDerivedFileLockHandler() {
        return _derivedFileLockHandler;
    }
}
