/*
 * Declares a single dispatch entry point plus string constants, the fully qualified ones usable as
 * request attribute names.
 */
package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public interface RenderDispatcher {
    public final String ATTR_DISPATCH_ID = "com.dorvavia.render.RenderDispatcher.dispatchId";
    public final String ATTR_DISPATCHER_ID = "com.dorvavia.render.RenderDispatcher.dispatcherId";
    public final String ATTR_CACHECONTROL = "com.dorvavia.render.RenderDispatcher.cacheControl";
    public final String ATTR_RENDER_LEVEL = "com.dorvavia.render.RenderDispatcher.renderLevel";

    /**
     * Short plain values, unlike the qualified keys above; by name they pair with
     * ATTR_CACHECONTROL.
     */
    public final String ATTR_CACHECONTROL_USECACHE = "use-cache";
    public final String ATTR_CACHECONTROL_NOCACHE = "no-cache";

    public void dispatch(String path, RenderRequest req, RenderResponse resp) throws IOException;
}
