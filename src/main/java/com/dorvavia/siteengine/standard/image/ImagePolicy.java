/*
 * Backs an image content by passing each request on to its "images" child policy. If the name or
 * image set cannot be read, the CMException is logged and null is returned. In generateImage it
 * becomes an ImageGenerationFailedException instead, so callers of that method only need to handle
 * the exceptions it declares.
 */
package com.dorvavia.siteengine.standard.image;

import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;
import com.dorvavia.cm.app.imagemanager.ImageGenerator;
import com.dorvavia.cm.app.imagemanager.ImageManagerPolicy;
import com.dorvavia.cm.app.imagemanager.ImageSet;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An image content: the image set selected in its image field ("images", an ImageManagerPolicy) with
 * its derived sizes. The image editor (ImageEditorPolicy) refers to such content for its crops.
 */
public class ImagePolicy extends ContentPolicy implements ImageResource, ImageGenerator {

    private static final Logger LOG = LogUtil.getLog();

    public String getImageName() {
        try {
            return getName();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not read the name of " + getContentId(), e);
            return null;
        }
    }

    /**
     * No description is kept on this content, so this is always null.
     */
    public String getImageDescription() {
        return null;
    }

    public ImageSet getImageSet() {
        try {
            return getImageManager().getSelectedImage();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not read the image of " + getContentId(), e);
            return null;
        }
    }

    /**
     * Path and version number go to the image manager unchanged, so the caller's path decides
     * which rendition is made.
     */
    public GeneratedImage generateImage(String path, long ifDataVersionNo)
        throws IOException, ImageGenerationFailedException {
        try {
            return getImageManager().generateImage(path, ifDataVersionNo);
        } catch (CMException e) {
            throw new ImageGenerationFailedException("Could not read the image of " + getContentId(), e);
        }
    }

    /**
     * Only CMException is caught around this call. If "images" is not an ImageManagerPolicy, the
     * ClassCastException reaches the caller of each method.
     */
    private ImageManagerPolicy getImageManager() throws CMException {
        return (ImageManagerPolicy) getChildPolicy("images");
    }
}
