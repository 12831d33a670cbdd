package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A marker interface for interfaces that needs to be able to represent themselves as whatever unified
 * representation objects with fields equal. I.e. in the succeeding method (applyRepresentation) the
 * supplied unified representation object should be applied.
 * </p>
 * When the representation object is requested (getRepresentation) all relevant fields wrt the content type
 * should be applied to the (supplied) factory generated empty Representation object. This object should
 * then be returned.
 * </p>
 */
@PublicApi
public interface RepresentationAware {
}
