/*
 * Implements ImageSet by forwarding each method, with its arguments, results and exceptions, to
 * the set passed to the constructor; it has no behaviour or state of its own.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.app.imagemanager.Image;
import com.dorvavia.cm.app.imagemanager.ImageSet;
import com.dorvavia.cm.client.CMException;

import java.io.IOException;

public class ImageSetWrapper implements ImageSet
{
    /**
     * Set once and never checked for null, so every call on a wrapper built with null fails.
     */
    private final ImageSet imageSet;

    public ImageSetWrapper(ImageSet imageSet)
    {
        this.imageSet = imageSet;
    }

    public Image getThumbnail(int size) throws CMException, IOException
    {
        return imageSet.getThumbnail(size);
    }

    public Image getImage(String name) throws CMException, IOException
    {
        return imageSet.getImage(name);
    }

    public Image getImage() throws CMException, IOException
    {
        return imageSet.getImage();
    }

    public String[] getDerivativeNames() {
        return imageSet.getDerivativeNames();
    }
}
