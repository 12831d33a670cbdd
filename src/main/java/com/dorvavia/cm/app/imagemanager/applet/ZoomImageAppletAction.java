package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.util.Map;

/**
 *
 * Zooms in or out in the image display.
 *
 * Available parameters:
 *
 * <pre>
 *
 *   zoomFactor
 *
 *     Mandatory; value must be greater than 0.
 * </pre>
 *
 * @see ZoomInImageAppletAction
 * @see ZoomOutImageAppletAction
 */
@PublicApi
public class ZoomImageAppletAction extends ImageAppletAction
{

    /**
     * Supplied factor to multiply current scaling with, when zooming.
     */
    protected double zoomFactor;

    public void init(String name,
                     String iconFileName,
                     ImageApplet applet,
                     Map params)
        throws Exception
    {
        super.init(name, iconFileName, applet, params);
        this.zoomFactor = initZoomFactor(params);
    }

    protected double initZoomFactor(Map params)
        throws Exception
    {
        // -1 is below the threshold in internalAction, so if it is returned the action does
        // nothing.
        return Util.strToDbl((String) params.get("zoomFactor"), -1.0);
    }


    protected void internalAction(ActionEvent ev)
        throws Exception
    {
        // Rejects zero, negative and near-zero factors. This keeps the scale positive and the
        // division by zoomFactor below finite.
        if (this.zoomFactor < 0.00001) {
            return;
        }

        Rectangle rect = this.applet.getScrollRect();

        AffineTransformOp affineOp = this.applet.getAffineOp();
        AffineTransform affine = null;

        if (affineOp != null) {
            affine = affineOp.getTransform();
        }
        if (affine == null) {
            affine = new AffineTransform();
        }

        double scaleX = affine.getScaleX();
        double scaleY = affine.getScaleY();

        // setToScale resets the whole transform, so any translation, rotation or shear in the old
        // transform is lost and only scaling remains.
        affine.setToScale(this.zoomFactor * scaleX, this.zoomFactor * scaleY);

        scaleX = affine.getScaleX();
        scaleY = affine.getScaleY();

        affineOp = new AffineTransformOp(affine, AffineTransformOp.TYPE_BILINEAR);
        this.applet.setAffineOp(affineOp);

        // Move the scroll position so that the point at the centre of the
        // visible area stays centred at the new zoom level.

        double oldX = rect.getX();
        double oldY = rect.getY();
        double oldHalfWidth = rect.getWidth() / 2.0;
        double oldHalfHeight = rect.getHeight() / 2.0;
        double zoomScrollFactor = 1.0 - (1.0 / this.zoomFactor);


        // Scales the centre point and re-centres it. With x=100, width=200 and factor 2, the
        // centre 200 moves to 400, so newX = 400-100 = 300.
        double newX = this.zoomFactor*(oldX + oldHalfWidth) - oldHalfWidth;
        double newY = this.zoomFactor*(oldY + oldHalfHeight) - oldHalfHeight;

        int x = (int) Math.round(newX);
        int y = (int) Math.round(newY);

        // Negative positions are clamped to 0. Zooming out by 0.5 from x=0 with width 200 gives
        // -50, which becomes 0.
        this.applet.setScrollPosition(new Point(x < 0 ? 0 : x, y < 0 ? 0 : y));
    }
}
