package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Each method acts on a single content file; updateImage may throw ImageFormatException in
 * addition to CM and IO errors.
 */
@PublicApi
/**
 * This interface supports basic HTTP services to a ContentFile object in
 * Dorvavia.
 * 
 */
public interface HttpImageManager {
	/**
	 * Updates the image from the given URL.
	 * 
	 * @throws IOException
	 *             if the image cannot be stored for some reason
	 */
	void updateImage(URL imageUrl) throws CMException, IOException, ImageFormatException;

	/**
	 * Get the URL to get the ContentFile from an HTTP browser.
	 */
	URL getUrl() throws MalformedURLException, CMException;
	
	/**
	 * Delete the file/image.
	 */
	void deleteImage() throws CMException, IOException;
}
