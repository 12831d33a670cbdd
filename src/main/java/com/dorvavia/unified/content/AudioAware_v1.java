/*
 * Same exchange contract as the other aware interfaces, for Audio_v1: applyRepresentation consumes
 * an audio representation, getRepresentation populates one created through the supplied factory.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface AudioAware_v1 extends RepresentationAware {
    public void applyRepresentation(Audio_v1 article_v1)
            throws RepresentationApplicationFailedException, RuntimeException;

    public Audio_v1 getRepresentation(Audio_v1 article,
            RepresentationFactory factory)
            throws RepresentationApplicationFailedException, RuntimeException;

}
