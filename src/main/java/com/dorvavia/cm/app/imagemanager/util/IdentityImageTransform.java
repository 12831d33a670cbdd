package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.image.BufferedImage;

/** An identity image transform component, i.e. a component
    which does nothing to the input image.

    All that this class does is fix the colors of the image
    with Util.fixColors().
 */
@PublicApi
public class IdentityImageTransform extends ImageTransform {
    public IdentityImageTransform() throws Exception {
    }

    /**
     * This overrides the base default, which returns srcImage as is, so the output still passes
     * through Util.fixColors.
     */
    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
        BufferedImage dstImage = Util.fixColors(srcImage);
        return dstImage;
    }
}
