package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class resides in the element tree and is responsible for returning the
 * image that should currently be used.
 */
@PublicApi
public interface ImageProvider
{
    /**
     * Returns the image set to use at this moment. Failures reading content surface as
     * CMException.
     */
    public ImageSet getSelectedImage()
        throws CMException;
}
