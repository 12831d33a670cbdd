/*
 * Exchange contract for Video_v1: applyRepresentation consumes a video representation,
 * getRepresentation populates one made by the supplied factory.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface VideoAware_v1 extends RepresentationAware {
    public void applyRepresentation(Video_v1 video) throws RepresentationApplicationFailedException, RuntimeException;

    public Video_v1 getRepresentation(Video_v1 video, RepresentationFactory factory) throws RepresentationApplicationFailedException,
            RuntimeException;
}
