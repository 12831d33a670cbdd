package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * These constants are names shared through a public interface, so changing a value affects every
 * implementer and caller that uses it.
 */
@PublicApi
public interface ImageGenerator {

    public static final String GROUP_IMAGE_MANAGER_NAMESPACES =
        "p.ImageManager/namespaces";

    public static final String DERIVATIVES_DIRNAME = "derivatives";

    public static final String THUMBNAILS_DIRNAME = "thumbnails";

    public static final String HTTPIMAGE_DIRNAME = "httpImage";

    /**
     * Creates a derivative image.
     * 
     * @param derivativePrefix
     *            The prefix/name of a derivative
     * @return the generated image
     * @throws ImageGenerationFailedException if generation fails for whatever reason
     */
    public GeneratedImage generateImage(String derivativePrefix,
            long ifDataVersionNo)
        throws IOException, ImageGenerationFailedException;

}
