package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * One image set. This object does not do any transformations on images, that 
 * is up to the owning element.
 */
@PublicApi
public interface ImageSet
{ 
    public Image getImage()
        throws CMException, IOException;

    public String[] getDerivativeNames();

    /**
     * Each derivative is looked up by a name. Sets have no transformations of their own.
     */
    public Image getImage(String derivativeName)
        throws CMException, IOException;

    /**
     * maxHeight bounds the thumbnail's height.
     */
    public Image getThumbnail(int maxHeight)
        throws CMException, IOException;
}
