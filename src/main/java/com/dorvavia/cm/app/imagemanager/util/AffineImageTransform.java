/*
 * Gives affine image transforms a shared helper that filters the source with bilinear
 * interpolation, then hands the result to Util.fixColors with the source image's type.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

@PublicApi
public abstract class AffineImageTransform extends ImageTransform
{

    protected BufferedImage applyAffineTransform(AffineTransform affine, BufferedImage srcImage)
        throws Exception
    {
        AffineTransformOp affineOp =
            new AffineTransformOp(affine, AffineTransformOp.TYPE_BILINEAR);
        // A null destination makes AffineTransformOp create a new compatible image, so the source
        // is left unchanged.
        BufferedImage tmpImage = affineOp.filter(srcImage, null);
        // fix transparency and colors of result
        BufferedImage dstImage = Util.fixColors(tmpImage, Util.getImageType(srcImage));
        return dstImage;
    }
}
