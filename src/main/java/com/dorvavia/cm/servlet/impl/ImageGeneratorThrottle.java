/*
 * Caps how many images are generated at once with a shared semaphore, while cached images skip the
 * cap. generateImage looks in the cache first. On a miss it tries for a permit: with one it
 * generates the image, and without one it checks the cache again before giving up with a timed-out
 * exception. A permit is released only by the call that acquired it, so a failing generator cannot
 * leak permits.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.cm.app.imagemanager.CachingImageGenerator;
import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;
import com.dorvavia.cm.app.imagemanager.ImageGenerator;
import com.dorvavia.cm.app.imagemanager.impl.ImageGenerationTimedOutException;
import com.dorvavia.common.concurrent.HardLimitPermitsSemaphore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageGeneratorThrottle {
    private final HardLimitPermitsSemaphore semaphore;

    public ImageGeneratorThrottle(HardLimitPermitsSemaphore semaphore) {
        this.semaphore = semaphore;
    }

    public GeneratedImage generateImage(ImageGenerator imageManager,
            String encodedMediaPath, long lastModified) throws IOException,
            ImageGenerationFailedException {
        // The cache is consulted before any permit is requested, so cached results never use up a
        // permit.
        GeneratedImage image = getImageFromCache(imageManager, encodedMediaPath,
                lastModified);

        if (image != null) {
            return image;
        }

        return tryToGenerateImage(imageManager, encodedMediaPath, lastModified);
    }

    private GeneratedImage tryToGenerateImage(ImageGenerator imageManager,
            String encodedMediaPath,
            long lastModified) throws IOException, ImageGenerationFailedException,
            FileNotFoundException, ImageGenerationTimedOutException {
        boolean permit = false;

        try {
			// Without a permit, a second cache lookup catches an image that a permit holder may
			// have finished since the first lookup. For a generator that is not a
			// CachingImageGenerator both lookups return null, so this branch always throws.
			if (!(permit = semaphore.tryAcquire())) {
			    GeneratedImage generatedImage =
			            getImageFromCache(imageManager, encodedMediaPath, lastModified);
			    
			    if (generatedImage == null) {
			        throw new ImageGenerationTimedOutException("No resources available" +
			                " to generate image");
			    }
			    
			    return generatedImage;
			} else {
	            return imageManager.generateImage(encodedMediaPath, lastModified);
			}
		} catch (InterruptedException e) {
			// Interruption is wrapped as unchecked because the method's declared exceptions do not
			// include it.
			throw new RuntimeException(e);
		} finally {
			// permit stays false when tryAcquire returned false or threw, so release runs only
			// after a successful acquire.
			if (permit) {
				semaphore.release();
			}
		}
    }


	private GeneratedImage getImageFromCache(ImageGenerator imageManager,
            String encodedMediaPath, long lastModified) throws FileNotFoundException {
        GeneratedImage generatedImage = null;
        
        // Only a CachingImageGenerator exposes a cache; for any other generator this method
        // returns null.
        if (imageManager instanceof CachingImageGenerator) {
            CachingImageGenerator imageCache = (CachingImageGenerator) imageManager;
            
            generatedImage = imageCache.getCachedGeneratedImage(encodedMediaPath, lastModified);
        }
        
        return generatedImage;
    }
}
