package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.app.imagemanager.DerivedImageData;
import com.dorvavia.cm.app.imagemanager.DerivedImageGenerator;
import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.file.DerivedFileCache;
import com.dorvavia.service.cm.api.file.DerivedFileLockHandler;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.StdCMSubject;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache of derived images.
 */
public class DerivedImageCacheImpl implements DerivedImageCache {

    private static final Logger LOG = LogUtil.getLog();

    DerivedFileCache _cache;


    /**
     * Constructor with a cache.
     *
     * @param cache
     */
    public DerivedImageCacheImpl(DerivedFileCache cache) {
        _cache = cache;
    }

    /**
     * For the given derivative: return an image that wraps the data to
     * the caller, whether it is generated or not.
     *
     * If not found in cache, generate and store to cache unless another thread
     * is already generating it.
     *
     * @param derivedFileGenerator     used to generate, if not already in cache
     * @param path                     the path of the derived image
     * @param start                    when the caller started logic to create this
     * @param lastModified             modified time of the original content file
     * @param originalFileInfo         information about the image to be found in cache or generated
     * @param cacheKey                 the key to use to access and store - be sure it matches the origin timestamp
     */
    public GeneratedImage getOrGenerateImage(DerivedImageGenerator derivedFileGenerator,
                                             String path,
                                             long start,
                                             long lastModified,
                                             ContentFileInfo originalFileInfo,
                                             URI cacheKey)
        throws FileNotFoundException, ImageGenerationFailedException
    {
        // Stays null when the cache is bypassed (no cache, no key, or lastModified -1). Only the
        // thread that wins generation takes a lock object.
        Object lock = null;
        // checking image in cache if possible.
        if (_cache != null && cacheKey != null && lastModified != -1) {
            // get from cache.
            GeneratedImage fromCache = getGeneratedImageFromCache(path, lastModified, cacheKey);

            if (fromCache == null) {
                DerivedFileLockHandler lockHandler = _cache.getDerivedFileLockHandler();
                lock = lockHandler.transformKeyToLockObject(cacheKey);
                // Checks again after winning, because another thread may have finished the image
                // in the meantime. If it is found, the lock is released at once.
                if (lockHandler.goAheadAndGenerate(lock)) {
                    fromCache = getGeneratedImageFromCache(path, lastModified, cacheKey);
                    if (fromCache != null) {
                        lockHandler.generationDone(lock);
                    }
                } else {
                    // A losing thread waits up to the generator's maximum wait time and never
                    // generates itself. If the image is still missing, a timeout is logged and
                    // thrown.
                    lockHandler.waitForGenerationDone(lock, derivedFileGenerator.getMaxRenderThreadWaitTime());
                    fromCache = getGeneratedImageFromCache(path, lastModified, cacheKey);
                    if (fromCache == null) {
                        _cache.getDerivedFileStatisticsBean().logTimeout(cacheKey.toString());
                        throw new ImageGenerationTimedOutException("Timed out waiting for image " + cacheKey + " to be generated");
                    }
                }
            }

            // use the cached image unless it is too old.
            if (fromCache != null && fromCache.getContentFileInfo().getLastModified() >= lastModified) {
                return fromCache;
            }
        }

        try {
            // Generation runs while this thread holds the lock. The finally block releases it even
            // if generation throws, so waiters are not left blocking.
            DerivedImageData result = derivedFileGenerator.generateImage(path, originalFileInfo);

            byte[] generatedData = result.getGeneratedData();

            // if cache, updating cache with file.
            FileInfo cachedFileInfo = updateCache(path, start, cacheKey, generatedData, originalFileInfo.getMimeType(), result.isImmutable());

            ByteArrayInputStream bais = new ByteArrayInputStream(generatedData);

            return createDerivedFileWrapper(path, lastModified, cachedFileInfo, generatedData.length, originalFileInfo.getMimeType(), bais);
        } finally {
            // release the generated lock.
            if (_cache != null) {
                _cache.getDerivedFileLockHandler().generationDone(lock);
            }
        }
    }

    private GeneratedImage createDerivedFileWrapper(String path, long lastModified, FileInfo cachedFileInfo, long fileSize, String mimeType, InputStream inputStream) {
        // For example, "a/b/c.jpg" splits into dir "a/b" and name "c.jpg". A path with no slash
        // gets the empty dir.
        int fileNameDelimiterIndex = path.lastIndexOf("/");
        String dir;
        String name;
        if (fileNameDelimiterIndex >= 0) {
            dir = path.substring(0, fileNameDelimiterIndex);
            name = path.substring(fileNameDelimiterIndex + 1);
        } else {
            dir = "";
            name = path;
        }

        // An unknown origin time (negative) is replaced by the cached file's modified time, when
        // there is one.
        if (lastModified < 0 && cachedFileInfo != null) {
            lastModified = cachedFileInfo.getModifiedTime();
        }

        // takes dir, name, mime type
        ContentFileInfo derivedFileInfo =
            new ContentFileInfo(dir, name, mimeType, false, lastModified, fileSize);
        return new GeneratedImage(inputStream, derivedFileInfo);
    }

    private FileInfo updateCache(String path, long start, URI cacheKey, byte[] generatedData, String mimeType, boolean isCacheable) {
        if (_cache == null) {
            return null;
        }

        FileInfo result = null;
        // take the data.
        if (isCacheable && cacheKey != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(generatedData);
                // The key is stored by its scheme, host and path parts, but looked up later by the
                // full key string.
                result = _cache.getFileService().uploadFile(
                		cacheKey.getScheme(),
                		cacheKey.getHost(),
                		cacheKey.getPath(),
                        bais,
                        mimeType,
                        StdCMSubject.NOBODY_CALLER);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception while uploading file '" + path + "' to _derivedFileCache.", e);
            }
        }

        // Measured from the caller's start, so it includes lookup and waiting as well as
        // generation.
        int duration = (int)(System.currentTimeMillis() - start);
        _cache.getDerivedFileStatisticsBean().logGeneration(ObjectUtil.toString(cacheKey), duration);
        
        return result;
    }

    public GeneratedImage getGeneratedImageFromCache(String path, long lastModified, URI cacheKey) {
    	if (_cache == null || cacheKey == null) {
    		return null;
    	}
    	
    	InputStream inputStream = null;
    	FileInfo cachedFileInfo = null;
    	try {
    		String key = cacheKey.toString();
    		FileService fileService = _cache.getFileService();
    		// The file is only opened when its info exists. Any exception is logged and counts as
    		// a cache miss.
    		cachedFileInfo = fileService.getFileInfo(key, StdCMSubject.NOBODY_CALLER);

    		if (cachedFileInfo != null) {
    			inputStream = fileService.getFile(key, StdCMSubject.NOBODY_CALLER);
    		}
    	} catch (Exception e) {
    		LOG.log(Level.WARNING, "Exception while getting file '" + path + "' from _derivedFileCache.", e);
    	}

    	if (inputStream != null && cachedFileInfo != null) {
    		return createDerivedFileWrapper(path, lastModified, cachedFileInfo, 
    				cachedFileInfo.getLength(), cachedFileInfo.getMimeType(), inputStream);
    	} else {
    		return null;
    	}
    }
}
