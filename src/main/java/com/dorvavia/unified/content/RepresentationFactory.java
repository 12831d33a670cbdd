/*
 * Creates an empty representation of the requested UnifiedContent subtype, typed by the given
 * Class.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface RepresentationFactory {
	public <T extends UnifiedContent> T createEmptyRepresentation(Class<T> clazz)
		throws IllegalArgumentException,
		RuntimeException;
}
