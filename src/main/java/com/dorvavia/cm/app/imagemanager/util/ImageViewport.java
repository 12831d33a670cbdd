/*
 * Records which rectangle of the original image is shown and at what output size. crop maps a
 * rectangle given in current output coordinates back into original-image coordinates: it divides
 * by the output-to-crop scale and then adds the current crop offset. resize keeps the crop and
 * replaces only the output size. Each operation returns a new instance rather than changing this
 * one.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

@PublicApi
public final class ImageViewport
{
    private final Rectangle _cropRectangle;
    private final Dimension _viewportDimensions;

    public ImageViewport(Dimension imageDimensions)
    {
        this(new Rectangle(imageDimensions), imageDimensions);
    }
    
    public Dimension getSize()
    {
        return _viewportDimensions;
    }

    public ImageViewport crop(Rectangle rectangle)
    {
        return new ImageViewport(scaleAndMoveRectangle(rectangle,
                getCropLocation(),
                getViewportScale()),
                rectangle.getSize());
    }

    public ImageViewport resize(Dimension dimensions)
    {
        return new ImageViewport(_cropRectangle, dimensions);
    }
    
    ImageViewport(Rectangle cropRectangle, Dimension dimensionsWithinCrop)
    {
        _cropRectangle = cropRectangle;
        _viewportDimensions = dimensionsWithinCrop;
    }

    Rectangle getCropRectangle()
    {
        return _cropRectangle;
    }

    private Point getCropLocation()
    {
        return _cropRectangle.getLocation();
    }

    /**
     * Scale per axis is output size over crop size; for example, a crop 400 wide shown at 200
     * gives 0.5.
     */
    private Point2D.Double getViewportScale()
    {
        return new Point2D.Double(_viewportDimensions.getWidth() / _cropRectangle.getWidth(),
                _viewportDimensions.getHeight() / _cropRectangle.getHeight());
    }

    /**
     * Example: x=50 at scale 0.5 with a crop offset of 100 maps to 50/0.5+100 = 200, and a width
     * of 20 becomes 40. The int casts truncate toward zero.
     */
    static Rectangle scaleAndMoveRectangle(Rectangle rect, Point2D move, Point2D.Double scale)
    {
        return new Rectangle((int) (rect.x / scale.x + move.getX()),
                (int) (rect.y / scale.y + move.getY()),
                (int) (rect.width / scale.x),
                (int) (rect.height / scale.y));
    }
}
