package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;

/** An image transform component which can adjust the contrast of an
    image.

    A contrast value, which is a floating point value in the range
    [-1,1] has to be supplied. Negative values lowers the contrast,
    positive values increases the contrast and 0 means no change.
    The resulting contrast is achieved by changing the brightness
    of the image depending on the distance from the brightness
    value of the image's current brightness (relative the contrast
    value).
 */
@PublicApi
public class ContrastImageTransform extends ImageTransform {

    protected static final int RED_MASK = 0x00FF0000;
    protected static final int GREEN_MASK = 0x0000FF00;
    protected static final int BLUE_MASK = 0x000000FF;

    protected static final int RED_OFFSET = 16;
    protected static final int GREEN_OFFSET = 8;
    protected static final int BLUE_OFFSET = 0; /* for readability */

    protected float contrast;
    protected float meanBrightness;
    protected float[] hsb;

    public ContrastImageTransform(float contrast) throws Exception {
	this.contrast = contrast;
    }

    protected float getMeanBrightness(BufferedImage srcImage) throws Exception {
	int width = srcImage.getWidth();
	int height = srcImage.getHeight();
	double sum = 0.0;
	for (int i = 0; i < width; i++) {
	    float rowSum = 0.0f;
	    for (int j = 0; j < height; j++) {
		int rgb = srcImage.getRGB(i, j);
		Color.RGBtoHSB((rgb & RED_MASK) >>> RED_OFFSET,
			       (rgb & GREEN_MASK) >>> GREEN_OFFSET,
			       (rgb & BLUE_MASK) >>> BLUE_OFFSET,
			       hsb);
		rowSum += hsb[2];
	    }
	    // Dividing each column sum by width and the total by height gives the overall mean. For a
	    // 2x3 image with every B=0.5, a column sums to 1.5, becomes 0.75, the two columns give
	    // 1.5, and 1.5/3 = 0.5.
	    sum += (((double)rowSum)/width);
	}
	return (float)(sum/height);
    }

    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
	// hsb and meanBrightness must be set before a filter is built. LowerContrastFilter reads
	// meanBrightness in its constructor, and every pass writes into this one shared hsb array.
	hsb = new float[3];
	meanBrightness = getMeanBrightness(srcImage);

	ImageFilter filter = null;
	// A contrast of exactly 0 selects LowerContrastFilter with factor 1 and level 0, which leaves
	// B unchanged.
	if (contrast > 0.0f) {
	    filter = new HigherContrastFilter();
	} else {
	    filter = new LowerContrastFilter();
	}
	BufferedImage dstImage = Util.applyFilter(srcImage, filter);
	// Color.HSBtoRGB returns opaque pixels, so the source alpha must be restored.
	Util.copyAlpha(srcImage, dstImage);
	return dstImage;
    }

    protected class HigherContrastFilter extends RGBImageFilter {
	protected float factor;

	public HigherContrastFilter() throws Exception {
	    factor = 1.0f - contrast;
	}

	public int filterRGB(int x, int y, int rgb) {
	    Color.RGBtoHSB((rgb & RED_MASK) >>> RED_OFFSET,
			   (rgb & GREEN_MASK) >>> GREEN_OFFSET,
			   (rgb & BLUE_MASK) >>> BLUE_OFFSET,
			   hsb);
	    // Pixels above the mean move toward 1 and the rest move toward 0. With contrast 0.5, B=0.8
	    // becomes 0.9 and B=0.2 becomes 0.1.
	    if (hsb[2] > meanBrightness) {
		hsb[2] = contrast + factor*hsb[2];
	    } else {
		hsb[2] = factor*hsb[2];
	    }
	    return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
	}
    }

    protected class LowerContrastFilter extends RGBImageFilter {
	protected float factor;
	protected float level;

	public LowerContrastFilter() throws Exception {
	    factor = 1.0f + contrast;
	    level = -1.0f*contrast*meanBrightness;
	}

	public int filterRGB(int x, int y, int rgb) {
	    Color.RGBtoHSB((rgb & RED_MASK) >>> RED_OFFSET,
			   (rgb & GREEN_MASK) >>> GREEN_OFFSET,
			   (rgb & BLUE_MASK) >>> BLUE_OFFSET,
			   hsb);
	    // This equals B + contrast*(B - mean), which pulls B toward the mean. With mean 0.4 and
	    // contrast -0.5, B=0.8 becomes 0.6. At -1 every pixel takes the mean.
	    hsb[2] = level + factor*hsb[2];
	    return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
	}
    }
}
