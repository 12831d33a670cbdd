package com.dorvavia.siteengine.mvc;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Looks up renderers by name. The lookup may fail with CMException.
 */
@PublicApi
public interface RendererProvider
{
    /**
     * Returns the renderer bound at <code>name</code>.
     */
    Renderer getRenderer(String name) throws CMException;
}
