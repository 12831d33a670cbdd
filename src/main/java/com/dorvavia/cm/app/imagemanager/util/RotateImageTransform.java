/*
 * Rotates an image by a multiple of 90 degrees about its centre, then shifts it so the rotated
 * content starts at the origin. transform(Dimension) reports the resulting size, swapping width
 * and height for 90 and 270.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

@PublicApi
public class RotateImageTransform
    extends AffineImageTransform
{
    protected int angle;

    public RotateImageTransform(int angle)
        throws Exception
    {
        this.angle = makeLegalAngle(angle);
    }

    protected static int makeLegalAngle(int angle)
        throws Exception
    {
        // Non-multiples of 90 become 0, and the rest are normalised into 0..270; for example, -90
        // becomes ((-90 % 360) + 360) % 360 = 270, and 450 becomes 90.
        if (angle % 90 != 0)
            return 0;
        return ((angle % 360) + 360) % 360;
    }

    public Dimension transform(Dimension srcDimensions)
    {
        if (angle % 180 != 0)
            return new Dimension(srcDimensions.height, srcDimensions.width);
        return srcDimensions;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage)
        throws Exception
    {
        double width = srcImage.getWidth();
        double height = srcImage.getHeight();
        double beforeX = width /2.0;
        double beforeY = height /2.0;
        double afterX = -beforeX;
        double afterY = -beforeY;
        // Translate to the centre, rotate, then translate back. For 90 and 270 the axes swap, so
        // the back shift uses the other half-dimension. For 90 the net map is (x, y) to (height -
        // y, x); with 200x100, (0, 0) lands at (100, 0).
        if (angle == 90)
        {
            afterX = -beforeY;
            afterY = beforeX - height;
        }
        else if (angle == 270)
        {
            afterX = beforeY - width;
            afterY = -beforeX;
        }
        AffineTransform affine = new AffineTransform();
        affine.translate(beforeX, beforeY);
        affine.rotate(Math.toRadians(angle));
        affine.translate(afterX, afterY);
        return applyAffineTransform(affine, srcImage);
    }
}
