package com.dorvavia.siteengine.mvc;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A thing that produces output to the response given when being rendered.
 */
@PublicApi
public interface Renderer
{
    /**
     * Render the content of this renderer to the response using the given
     * request.
     * 
     * @throws RenderException
     */
    void render(TopModel m, RenderRequest req, RenderResponse resp, CacheInfo cacheInfo,
            ControllerContext context) throws RenderException;
}
