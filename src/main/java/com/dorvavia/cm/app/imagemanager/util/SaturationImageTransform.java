/*
 * Adjusts saturation by filtering pixels through HSBRGBImageFilter with the given saturation, then
 * copying the source's alpha onto the result via Util.copyAlpha.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.image.BufferedImage;
import java.awt.image.ImageFilter;

@PublicApi
public class SaturationImageTransform
    extends ImageTransform
{
    protected float saturation;

    public SaturationImageTransform(float saturation)
        throws Exception
    {
        this.saturation = saturation;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage)
        throws Exception
    {
        ImageFilter filter = new HSBRGBImageFilter(1, saturation);
        BufferedImage dstImage = Util.applyFilter(srcImage, filter);
        Util.copyAlpha(srcImage, dstImage);
        return dstImage;
    }
}
