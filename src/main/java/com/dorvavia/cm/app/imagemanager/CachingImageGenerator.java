package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.FileNotFoundException;

/**
 * An {@link ImageGenerator} that can also return cached generated images.
 */
@PublicApi
public interface CachingImageGenerator extends ImageGenerator {
    /**
     * Looks up a previously generated image by transform code rather than generating it.
     */
    GeneratedImage getCachedGeneratedImage(String transformCode, long throttle) throws FileNotFoundException;
}
