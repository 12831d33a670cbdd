/*
 * Exchange contract for Image_v1: applyRepresentation consumes an image representation,
 * getRepresentation populates one made by the supplied factory.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ImageAware_v1 extends RepresentationAware {
	public void applyRepresentation(Image_v1 image_v1) 
		throws RepresentationApplicationFailedException,
		RuntimeException;
	
	public Image_v1 getRepresentation(Image_v1 image,
			RepresentationFactory factory)
		throws RepresentationApplicationFailedException,
		RuntimeException;
}
