/*
 * A minimal Orchid widget that writes a fixed greeting straight to the device, with no child
 * widgets or state.
 */
package com.dorvavia.examples.orchid;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OHelloWidget extends OWidgetBase {
    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device d = oc.getDevice();
        // Plain text with no markup is written on each render.
        d.print("Hello World!");
    }
}
