/*
 * Writes one self-closing link element with up to three single-quoted attributes taken from the
 * setters, followed by a line break.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * Renders an HTML link element of the page head, e.g. a stylesheet or a shortcut icon. Unset
 * attributes are left out.
 */
@PublicApi
public class OLink extends OExtendedWidgetBase {
    private static final long serialVersionUID = 1L;

    private String href;
    private String rel;
    private String type;

    public void setHref(String href) {
        this.href = href;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void localRender(OrchidContext orchidContext) throws IOException, OrchidException {
        Device device = orchidContext.getDevice();

        // Attributes always come out as rel, type, href, whatever order the setters ran in, and a
        // null field is left out, so rel "stylesheet" and href "/s.css" give <link
        // rel='stylesheet' href='/s.css' />.
        device.print("<link");
        if (rel != null) {
            device.print(" rel='" + rel + "'");
        }
        if (type != null) {
            device.print(" type='" + type + "'");
        }
        if (href != null) {
            device.print(" href='" + href + "'");
        }
        device.println(" />");
    }
}
