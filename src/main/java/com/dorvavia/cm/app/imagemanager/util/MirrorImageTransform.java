/*
 * Flips an image horizontally, vertically or both, building an affine matrix that
 * AffineImageTransform's applyAffineTransform applies.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

@PublicApi
public class MirrorImageTransform
    extends AffineImageTransform
{
    protected boolean hMirror;
    protected boolean vMirror;

    public MirrorImageTransform(boolean hMirror, boolean vMirror)
        throws Exception
    {
        this.hMirror = hMirror;
        this.vMirror = vMirror;
    }

    protected BufferedImage internalTransform(BufferedImage srcImage)
        throws Exception
    {
        float width = srcImage.getWidth();
        float height = srcImage.getHeight();
        // Negating an axis maps x to -x, so shifting by the full width brings pixels back into
        // range; with width 100, x=0 lands at 100 and x=99 at 1.
        AffineTransform affine = new AffineTransform(
                hMirror ? -1 : 1, 0,
                0, vMirror ? -1 : 1,
                hMirror ? width : 0, vMirror ? height : 0);
        return applyAffineTransform(affine, srcImage);
    }
}
