/*
 * Exchange contract for MediaGallery_v1: applyRepresentation consumes a gallery representation,
 * getRepresentation populates one created by the supplied factory.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface MediaGalleryAware_v1 extends RepresentationAware {
	public void applyRepresentation(MediaGallery_v1 mediaGallery) 
		throws RepresentationApplicationFailedException,
		RuntimeException;
	
	public MediaGallery_v1 getRepresentation(MediaGallery_v1 mediaGallery,
			RepresentationFactory factory)
		throws RepresentationApplicationFailedException,
		RuntimeException;
}
