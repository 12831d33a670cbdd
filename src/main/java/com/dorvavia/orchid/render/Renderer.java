package com.dorvavia.orchid.render;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Interface for renderers
 */
@PublicApi
public interface Renderer {
    /**
     * Render data into an OWidget
     * 
     * @param oc The context
     * @param widget The widget to render
     * @throws IOException
     * @throws OrchidException
     */
    public void render(OrchidContext oc, OWidget widget) throws IOException, OrchidException;
}
