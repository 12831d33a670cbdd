/*
 * Renders a stand-alone marker for a parent content, printing the id between square brackets to
 * the context's output device, with no link markup around it.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OForeignParentLinkWidget extends OWidgetBase
{
    private final ContentId parentContentId;

    public OForeignParentLinkWidget(ContentId parentContentId)
    {
        this.parentContentId = parentContentId;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device out = oc.getDevice();

        // String concatenation turns a null id into "[null]".
        out.print("[" + parentContentId + "]");
    }

}
