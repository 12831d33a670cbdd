package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.image.BufferedImage;
import java.awt.image.ImageFilter;

/** An image transform component which can adjust the brightness of an
    image.

    A brightness value, which is a floating point value in the range
    [-1,1] has to be supplied. Negative floating point values lower
    the brightness (make the image darker), while positive values
    increase the brightness (make the image lighter). When the
    brightness is 0 nothing happens.
 */
@PublicApi
public class BrightnessImageTransform extends ImageTransform {
    protected float brightness;

    public BrightnessImageTransform(float brightness) throws Exception {
        this.brightness = brightness;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
	// The brightness value is passed to HSBRGBImageFilter without a range check. A positive value
	// maps B to brightness + (1 - brightness)*B, so 0.5 turns B=0.2 into 0.6. A negative value
	// scales B by (1 + brightness).
	ImageFilter filter = new HSBRGBImageFilter(HSBRGBImageFilter.BRIGHTNESS, brightness);
	BufferedImage dstImage = Util.applyFilter(srcImage, filter);
	// Color.HSBtoRGB in the filter yields opaque pixels, so the source alpha is applied again
	// afterwards.
	Util.copyAlpha(srcImage, dstImage);
	return dstImage;
    }
}
