package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

/** An image transform component which chains calls to
    other image transform components.

    Child transforms can be added with addTransform(). Transforms
    are applied one at a time in the order they were added.

    If no child transforms have been added an initial version of the
    image, i.e. an identity transform, is returned.
 */
@PublicApi
public class ChainImageTransform extends ImageTransform {
    protected ArrayList<ImageTransform> children;

    public ChainImageTransform() {
	children = new ArrayList<>();
    }

    public void addTransform(ImageTransform child) {
	// A null child is accepted here and causes a NullPointerException when the chain runs.
	children.add(child);
    }

    /**
     * Each child receives the previous child's output. With no children, srcImage itself is
     * returned, not a copy.
     */
    protected BufferedImage internalTransform(BufferedImage srcImage) throws Exception {
	BufferedImage tmpImage = srcImage;
	for (Iterator<ImageTransform> i = children.iterator(); i.hasNext();) {
	    ImageTransform child = i.next();
	    // This calls transform rather than internalTransform, so any override of transform in a
	    // child takes effect.
	    tmpImage = child.transform(tmpImage);
	}
	return tmpImage;
    }

    /**
     * The viewport and Dimension chains run the children in the same order as the image chain, so
     * predicted geometry matches the pixels produced.
     */
    public ImageViewport transform(ImageViewport viewport) throws Exception {
        ImageViewport tmpImage = viewport;
        for (Iterator<ImageTransform> i = children.iterator(); i.hasNext();) {
            ImageTransform child = i.next();
            tmpImage = child.transform(tmpImage);
        }
        return tmpImage;
    }

    @Override
    public Dimension transform(Dimension srcImage) throws Exception {
        Dimension tmpImage = srcImage;
        for (Iterator<ImageTransform> i = children.iterator(); i.hasNext();) {
            ImageTransform child = i.next();
            tmpImage = child.transform(tmpImage);
        }
        return tmpImage;
    }
}
