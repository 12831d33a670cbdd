/*
 * Computes a target size in calculateDims and uses it both to predict output dimensions and to
 * scale pixels. The size either keeps the aspect ratio or, with notProp, sets each given axis
 * independently. With toMax it never enlarges. The ImageViewport overload keeps the crop and swaps
 * in the predicted size.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

@PublicApi
public class ResizeImageTransform
    extends ImageTransform
{
    protected int w;
    protected int h;
    protected boolean notProp;
    protected boolean toMax;

    public ResizeImageTransform(int w, int h, boolean notProp, boolean toMax)
        throws Exception
    {
        this.w = w;
        this.h = h;
        this.notProp = notProp;
        this.toMax = toMax;
    }

    public Dimension transform(Dimension srcDimensions)
    {
        try
        {
            int[] dims = calculateDims(srcDimensions.width, srcDimensions.height);
            return new Dimension(dims[0], dims[1]);
        }
        catch (Exception e)
        {
            // If calculateDims throws, the raw w and h are reported instead.
            return new Dimension(w, h);
        }
    }

    public ImageViewport transform(ImageViewport viewport)
    {
        return viewport.resize(transform(viewport.getSize()));
    }

    protected BufferedImage internalTransform(BufferedImage srcImage)
        throws Exception
    {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();
        int[] dims = calculateDims(width, height);
        // When the size is unchanged, the source instance itself is returned.
        if (dims[0] == width && dims[1] == height)
            return srcImage;
        Image tmpImage = srcImage.getScaledInstance(dims[0], dims[1], Image.SCALE_SMOOTH);
        // Util.fixColors turns the smoothly scaled Image into a BufferedImage, given the source's
        // image type.
        BufferedImage dstImage = Util.fixColors(tmpImage,  Util.getImageType(srcImage));
        return dstImage;
    }

    protected int[] calculateDims(int width, int height)
        throws Exception
    {
        if (w < 1 && h < 1)
            return new int[] {width, height}; 
        // Stretch mode replaces each given axis and keeps the missing one; the toMax variant caps
        // each given axis at the source size.
        if (notProp && !toMax)
        { // !prop !toMax
            return new int[] {
                    w > 0 ? w : width,
                    h > 0 ? h : height};
        }
        if (notProp && toMax)
        { // !prop toMax
            return new int[] {
                    w > 0 ? Math.min(w, width) : width,
                    h > 0 ? Math.min(h, height) : height};
        }
        
        // Proportional with one axis: a 400x200 source with only w=100 has wScale 0.25, so the
        // result is 100x50.
        double wScale = (double)w / width;
        double hScale = (double)h / height;
        if (h < 1)
        { //only w
            if (toMax && w >= width)
                return new int[] {width, height}; 
            if (h < 0 && height < 0)
                return new int[] {w, h};
            return new int[] {w, toDim(height * wScale)};
        }
        if (w < 1)
        { //only h
            if (toMax && h >= height)
                return new int[] {width, height}; 
            if (w < 0 && width < 0)
                return new int[] {w, h};
            return new int[] {toDim(width * hScale), h};
        }
        
        // With both axes given, the smaller scale makes the result fit inside the box; for
        // example, 400x200 into 100x100 uses 0.25 and gives 100x50. toMax returns the source only
        // when it already fits on both axes.
        double minScale = Math.min(wScale, hScale);
        if (toMax && w >= width && h >= height)
            return new int[] {width, height};
        return new int[] { toDim(width * minScale), toDim(height * minScale)};
    }
    
    protected static int toDim(double v)
        throws Exception
    {
        // Rounds to nearest and never goes below 1, so a tiny scale cannot yield a zero-size
        // image.
        return Math.max(1, (int)Math.round(v));
    }
}
