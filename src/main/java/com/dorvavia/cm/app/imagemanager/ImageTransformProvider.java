package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Rectangle;

/**
 * Element that resides in the element tree and is responsible for telling which
 * crops or scalings to apply to images.
 */
@PublicApi
public interface ImageTransformProvider
{
    /**
     * Crop area as a java.awt.Rectangle: top-left x and y, plus width and height.
     */
    public Rectangle getCropRectangle();
}
