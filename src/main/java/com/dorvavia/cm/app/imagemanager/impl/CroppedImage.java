/*
 * Presents a crop of another image as an Image. Its width and its IPTC and EXIF metadata come from
 * the wrapped image, while its height follows from that width and the crop rectangle's
 * proportions. The crop rectangle and content id are exposed as an ImageTransformProvider, and
 * isAbsolute always returns false.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.imagemanager.Image;
import com.dorvavia.cm.app.imagemanager.ImageTransformProvider;
import com.dorvavia.cm.client.CMException;

import java.awt.Rectangle;
import java.util.Map;

/**
 * A derivate of an image. 
 */
public class CroppedImage implements Image, ImageTransformProvider {
    private final Image derivativeImage;
    private final String path;
    private final Rectangle cropRectangle;
    private final ContentId imageContentId;

    public CroppedImage(ContentId imageContentId, String path, Image derivativeImage, Rectangle cropRectangle) {
        this.imageContentId = imageContentId;
        this.derivativeImage = derivativeImage;
        this.path = path;
        this.cropRectangle = cropRectangle;
    }

    @Override
    public boolean isAbsolute() {
        return false;
    }

    @Override
    public int getWidth() throws CMException {
        return derivativeImage.getWidth();
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Height derived from the width and the aspect ratio of the crop rectangle.
     */
    @Override
    public int getHeight() throws CMException {
        // Width 800 with a 400x300 crop gives 800*300/400 = 600; the long cast keeps the product
        // from overflowing int.
        return (int) Math.round((double) ((long) getWidth() * cropRectangle.height) / cropRectangle.width);
    }

    @Override
    public Map getIptcMetadata() {
        return derivativeImage.getIptcMetadata();
    }
    
    @Override
    public Map getExifMetadata() {
        return derivativeImage.getExifMetadata();
    }
    
    @Override
    public ContentId getImageContentId() {
        return imageContentId;
    }
    
    @Override
    public Rectangle getCropRectangle() {
        return cropRectangle;
    }
}
