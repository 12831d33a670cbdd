package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.app.imagemanager.DerivedImageGenerator;
import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;

import java.io.FileNotFoundException;
import java.net.URI;

/**
 * Interface to a cache of derived images, stored under cache keys.
 */
public interface DerivedImageCache {
    
    /**
     * Gets a derived image from the cache if possible, otherwise generates it.
     * @param derivedImageGenerator
     * @param path
     * @param start
     * @param originModifiedTime
     * @param originFileInfo
     * @param cacheKey
     */
    GeneratedImage getOrGenerateImage(DerivedImageGenerator derivedImageGenerator, String path, long start, long originModifiedTime, ContentFileInfo originFileInfo, URI cacheKey) throws FileNotFoundException, ImageGenerationFailedException;

    /**
     * Lookup only. A miss returns null; the image is not generated.
     */
    GeneratedImage getGeneratedImageFromCache(String path, long originModifiedTime, URI cacheKey);
}
