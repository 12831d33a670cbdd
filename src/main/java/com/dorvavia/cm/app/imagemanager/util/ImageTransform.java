package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/** Abstract superclass for all image transforms.

    Should an image transform fail for whatever reason an exception
    should be thrown.
 */
@PublicApi
public abstract class ImageTransform
{
    /**
     * Subclasses override internalTransform for pixels and override the Dimension and
     * ImageViewport overloads only when geometry changes.
     */
    public BufferedImage transform(BufferedImage srcImage) throws Exception {
        return internalTransform(srcImage);
    }

    /**
     * The default assumes the size is unchanged. Any transform that resizes or crops must override
     * this so predicted sizes match the pixels.
     */
    public Dimension transform(Dimension srcDimensions) throws Exception {
        return srcDimensions;
    }

    public ImageViewport transform(ImageViewport viewport) throws Exception {
        return viewport;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
        return srcImage;
    }
}
