/*
 * Shows a fixed comment from the "comment" layout parameter, which defaults to an empty string.
 * initSelf reads the value once, and localRender passes it to the device's localized printing
 * rather than printing it raw.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OCommentLayoutWidget extends OLayoutFieldWidget {
    private String comment;
    
    public OCommentLayoutWidget() {
    }
    
    @Override
    public void initSelf(OrchidContext oc) {       
        comment = LayoutUtil.getLayoutParameter("comment",
				"",
				getLayoutDefinition(),
				getPolicy());
    }
    
    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
                                                     IOException {
        Device device = oc.getDevice();
        device.printLocalized(comment);
    }
}
