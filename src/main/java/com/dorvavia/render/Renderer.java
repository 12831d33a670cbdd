package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A {@link Renderer} implementation takes a render request object
 * and produces a result that is represented as a render response.
 */
@PublicApi
public interface Renderer
{
	/**
	 * Any failure while rendering surfaces to the caller as RenderException.
	 */
	public void render (Object contRef, Object deliveryContext,
            RenderRequest request, RenderResponse response, CacheInfo cachedObj) throws RenderException;
}
