package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * @see ContentImage
 */
@PublicApi
public interface Image {
    
    /**
     * @return width in pixels
     */
    int getWidth() throws CMException;

    /**
     * @return height in pixels
     */
    int getHeight() throws CMException;

    /**
     * Get image EXIF metadata
     */
    Map getExifMetadata();

    /**
     * Get image IPTC metadata
     */
    Map getIptcMetadata();

    /**
     * content ID of the image, or of the image it was derived from
     */
    ContentId getImageContentId();

    /**
     * The path of the image in the content.
     */
    String getPath();

	/**
	 * Is this image an absolute image (i.e. not stored in the content, but outside).
	 * @return true if absolute, false otherwise.
	 */
	boolean isAbsolute();

}
