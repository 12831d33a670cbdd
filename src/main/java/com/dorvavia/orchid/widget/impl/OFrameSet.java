/*
 * Frame-set widget that prints the HTML string given at construction exactly as given, followed by
 * a line break, and does nothing else.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OFrameSet extends OWidgetBase
{

    private final String _html;

    public OFrameSet(String html)
    {
        _html = html;
    }

    public void localRender(OrchidContext orchidContext)
            throws IOException, OrchidException
    {
        orchidContext.getDevice().println(_html);
    }

}
