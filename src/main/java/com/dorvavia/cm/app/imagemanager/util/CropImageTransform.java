package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** An image transform component which crops an image.

    If any of the crop parameters, t (top), b (bottom), l (left) and r
    (right), have positive values an attempt is made to cut off
    that many pixels from the respective side of the image.  If a
    crop parameter is missing, or zero, no pixels are cropped from
    that side of the image, this is not an error.

    If an invalid crop is supplied a viewport or image equal to the
    source image is returned.
 */
@PublicApi
public class CropImageTransform extends ImageTransform {
    /**
     * In centered mode, getCrop overwrites t, b, l and r on every call from w and h and the
     * current size.
     */
    protected boolean centerDefined;
    protected int w;
    protected int h;
    protected int t;
    protected int b;
    protected int l;
    protected int r;

    public CropImageTransform(int t, int b, int l, int r) throws Exception {
        centerDefined = false;
	this.t = t;
	this.b = b;
	this.l = l;
	this.r = r;
    }

    public CropImageTransform(int w, int h) throws Exception {
        centerDefined = true;
        this.w = w;
        this.h = h;
    }

    @Override
    public ImageViewport transform(ImageViewport viewport) {
        Dimension srcDimensions = viewport.getSize();
        Rectangle crop = getCrop(srcDimensions.width, srcDimensions.height);

        if (invalidCrop(srcDimensions.width, srcDimensions.height, crop)) {
            return viewport;
        }

        return viewport.crop(crop);
    }

    @Override
    public Dimension transform(Dimension srcDimensions) {
        Rectangle crop = getCrop(srcDimensions.width, srcDimensions.height);

        if (invalidCrop(srcDimensions.width, srcDimensions.height, crop)) {
            return srcDimensions;
        }

        // This predicts the output size from the same rectangle the pixel crop uses.
        return crop.getSize();
    }

    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
        int imageWidth = srcImage.getWidth();
        int imageHeight = srcImage.getHeight();

	Rectangle crop = getCrop(imageWidth, imageHeight);

        if (invalidCrop(imageWidth, imageHeight, crop)) {
	    // Even when the crop is rejected, the image goes through Util.fixColors like a cropped
	    // one.
	    return Util.fixColors(srcImage);
	}

	return Util.fixColors(srcImage.getSubimage(crop.x, crop.y, crop.width, crop.height));
    }

    private Rectangle getCrop(int imageWidth, int imageHeight)
    {
        if (centerDefined) {
            // recompute center settings
            int diffWidth = 0;
            if (w > 0) {
                diffWidth = imageWidth - w;
            }
            // The odd leftover pixel goes to the right and bottom. With a width of 101 and w=50,
            // l=25 and r=26. If w is 0 or less, that axis is not cropped.
            l = (diffWidth / 2);
            r = (diffWidth+1) / 2;

            int diffHeight = 0;
            if (h > 0) {
                diffHeight = imageHeight - h;
            }
            t = diffHeight / 2;
            b = (diffHeight+1) / 2;
        }

	// Negative margins count as 0. This includes a centered target larger than the image, so that
	// axis keeps its full size.
	int left = l > 0 ? l : 0;
	int top = t > 0 ? t : 0;

	int width = imageWidth - left - (r > 0 ? r : 0);
	int height = imageHeight - top - (b > 0 ? b : 0);

        return new Rectangle(left, top, width, height);
    }

    private boolean invalidCrop(int imageWidth, int imageHeight,
            Rectangle cropRectangle)
    {
        // An empty or out-of-bounds rectangle makes every transform return its input unchanged.
        return cropRectangle.width <= 0 || cropRectangle.height <= 0 ||
                !new Rectangle(imageWidth, imageHeight).contains(cropRectangle);
    }
}
