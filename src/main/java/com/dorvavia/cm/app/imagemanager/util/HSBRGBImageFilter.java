package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/** An image filter component which can increase or decrease
    the brightness, hue or saturation of an image.

    The property is modified by supplying a floating point
    change value. Negative values lower the value of the
    property, while positive values increases it. When
    the value is 0 the property remains unchanged.

    The following static constants identify the property which
    to change and must be passed to the constructor:

    HUE
    SATURATION
    BRIGHTNESS
 */
@PublicApi
public class HSBRGBImageFilter extends RGBImageFilter {
    public static final int HUE = 0;
    public static final int SATURATION = 1;
    public static final int BRIGHTNESS = 2;

    protected static final int RED_MASK = 0x00FF0000;
    protected static final int GREEN_MASK = 0x0000FF00;
    protected static final int BLUE_MASK = 0x000000FF;

    protected static final int RED_OFFSET = 16;
    protected static final int GREEN_OFFSET = 8;
    protected static final int BLUE_OFFSET = 0; /* for readability */

    /**
     * This must be HUE, SATURATION or BRIGHTNESS. Any other value makes filterRGB throw
     * ArrayIndexOutOfBoundsException.
     */
    protected int property;
    protected float change;
    protected float factor;
    protected float level;
    protected float[] hsb;

    public HSBRGBImageFilter(int property, float change) throws Exception {
	this.property = property;
	this.change = change;
	// A positive change maps [0,1] onto [change,1], so 0.25 turns 0.2 into 0.4. A negative change
	// maps it onto [0, 1+change], so -0.25 turns 0.2 into 0.15.
	if (change > 0.0f) {
	    factor = 1.0f - change;
	    level = change;
	} else {
	    factor = 1.0f + change;
	    level = 0.0f;
	}
	// One buffer is reused for every pixel, so all filterRGB calls on this instance write to it.
	this.hsb = new float[3];
    }

    public int filterRGB(int x, int y, int rgb) {
	Color.RGBtoHSB((rgb & RED_MASK) >>> RED_OFFSET,
		       (rgb & GREEN_MASK) >>> GREEN_OFFSET,
		       (rgb & BLUE_MASK) >>> BLUE_OFFSET,
		       hsb);
	hsb[property] = level + factor*hsb[property];
	// The result is opaque because the input alpha bits are dropped.
	return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
    }
}
