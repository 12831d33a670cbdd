/*
 * Pixelates the region inside the t, b, l and r margins. The region is shrunk by the pixel size p
 * and scaled back up with pixel replication, then drawn over the image returned by
 * Util.fixColors(srcImage). Negative margins count as zero.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ReplicateScaleFilter;

@PublicApi
public class ScrambleImageTransform
    extends ImageTransform
{
    protected int t;
    protected int b;
    protected int l;
    protected int r;
    protected int p;

    public ScrambleImageTransform(int t, int b, int l, int r, int p)
        throws Exception
    {
        this.t = t;
        this.b = b;
        this.l = l;
        this.r = r;
        this.p = p;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage)
        throws Exception
    {
        int imageWidth = srcImage.getWidth();
        int imageHeight = srcImage.getHeight();
        int left = l > 0 ? l : 0;
        int top = t > 0 ? t : 0;
        // Example: a 300x200 image with l=10, r=20, t=0 and b=-1 gives a region at (10, 0) sized
        // 270x200. If the margins leave no area, the Util.fixColors result of the source is
        // returned without scrambling.
        int width = imageWidth - left - (r > 0 ? r : 0); 
        int height = imageHeight - top - (b > 0 ? b : 0);
        if (width <= 0 || height <= 0 || left + width > imageWidth || top + height > imageHeight)
            return Util.fixColors(srcImage);
        BufferedImage dstImage = applyScramble(left, top, width, height, srcImage);
        Util.copyAlpha(srcImage, dstImage);
        return dstImage; 
    }
    
    protected BufferedImage applyScramble(int left, int top, int width, int height, BufferedImage srcImage)
        throws Exception
    {
        BufferedImage scrambledPart = applyScramble(srcImage.getSubimage(left, top, width, height), width, height);
        BufferedImage dstImage = Util.fixColors(srcImage);
        Graphics graphics = dstImage.createGraphics();
        graphics.drawImage(scrambledPart, left, top, null);
        graphics.dispose();
        return dstImage;
    }
    
    // Pixelates by scaling down by the pixel size and back up again
    protected BufferedImage applyScramble(BufferedImage srcImage, int width, int height)
        throws Exception
    {
        // Width / p + 1 keeps at least one column when width is below p; for width 270 and p=8
        // this is 34 columns, replicated back to 270, so blocks are about 8 pixels wide.
        BufferedImage tmpImage = Util.applyFilter(srcImage, new ReplicateScaleFilter(width / p + 1, height / p + 1));
        return Util.applyFilter(tmpImage, new ReplicateScaleFilter(width, height));
    }                
}
