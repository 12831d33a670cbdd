package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** An image transform component which resizes and crops an image
    to a supplied width and height.

    If either dimension is an invalid one (<1), the dimension
    which is still valid is used, otherwise if both are valid
    the image will be resized to fill the available space. The
    image may thus be cropped if the requested height and
    width dimensions have a different aspect ratio than the
    original image.

    If the optional toMax parameter is set, then resizes only
    occur if the image is larger than the requested size.
 */
@PublicApi
public class FitImageTransform extends ImageTransform {
    protected ImageTransformFactory factory;
    protected int w;
    protected int h;
    protected boolean toMax;

    public FitImageTransform(ImageTransformFactory factory, int w, int h, boolean toMax) throws Exception {
	this.factory = factory;
	this.w = w;
	this.h = h;
        this.toMax = toMax;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
        return transform(srcImage, srcImage.getWidth(), srcImage.getHeight());
    }

    @Override
    public ImageViewport transform(ImageViewport viewport) throws Exception {
        Dimension srcDimensions = viewport.getSize();
        return transform(viewport, srcDimensions.width, srcDimensions.height);
    }

    public Dimension transform(Dimension srcImage) throws Exception {
        return transform(srcImage, srcImage.width, srcImage.height);
    }

    /**
     * This holds the shared decision logic for Dimension, ImageViewport and BufferedImage sources.
     * Both the width and height passed in are those of the source.
     */
    private <T> T transform(T srcImage, int width, int height) throws Exception {
        // Are we even actually doing this?
        if ((w < 1 && h < 1) || (w == width && h == height)) {
            return srcImage;
        }

        // Need exactly one transform?
	if (h < 1) {
            return applyTransform(resizeWidth(), srcImage);
	}
	if (w < 1) {
            return applyTransform(resizeHeight(), srcImage);
        }
        // With toMax, an image that already fits inside w by h is left alone.
        if (toMax && width <= w && height <= h) {
            return srcImage;
        }

	// Find the transforms needed
        List<String> transformList = generateTransformList(width, height);

	return applyTransform(transformList, srcImage);
    }

    private String resizeHeight() {
        return "resize" + (toMax ? "2max" : "") + "h" + h;
    }

    private String resizeWidth() {
        return "resize" + (toMax ? "2max" : "") + "w" + w;
    }

    private ArrayList<String> generateTransformList(int width, int height) {
        // The axis with the larger scale is resized and the other is cropped, so the box is
        // filled. For 400x300 into 200x200, hScale is 0.667, which exceeds wScale of 0.5. The
        // image becomes 267x200 and is then cropped to a width of 200.
        double wScale = (double)w/width;
	double hScale = (double)h/height;
        ArrayList<String> transformList = new ArrayList<>();
	if (wScale >= hScale) {
            // With toMax and a source width no larger than w, only the crop on the other axis
            // remains.
            if (!toMax || width > w) {
                transformList.add("resizew"+w);
            }
	    transformList.add("croph"+h);
	} else {
            if (!toMax || height > h) {
                transformList.add("resizeh"+h);
            }
	    transformList.add("cropw"+w);
        }
        return transformList;
    }

    /**
     * Descriptor strings are resolved through factory by Util.applyTransform. Any source type
     * other than these three yields null.
     */
    @SuppressWarnings("unchecked")
    private <T> T applyTransform(List<String> transformDesc, T source) throws Exception {
        return source instanceof Dimension ?
               (T) Util.applyTransform(factory, transformDesc, (Dimension) source) :
               source instanceof ImageViewport ?
               (T) Util.applyTransform(factory, transformDesc, (ImageViewport) source) :
               source instanceof BufferedImage ?
               (T) Util.applyTransform(factory, transformDesc, (BufferedImage) source) : null;
    }

    private <T> T applyTransform(String transformDesc, T source) throws Exception {
        return source instanceof Dimension ?
               (T) Util.applyTransform(factory, transformDesc, (Dimension) source) :
               source instanceof ImageViewport ?
               (T) Util.applyTransform(factory, transformDesc, (ImageViewport) source) :
               source instanceof BufferedImage ?
               (T) Util.applyTransform(factory, transformDesc, (BufferedImage) source) : null;
    }
}
