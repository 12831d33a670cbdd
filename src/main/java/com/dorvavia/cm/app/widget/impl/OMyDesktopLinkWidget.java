/*
 * Renders a localized link that raises a "view" event targeted at "work" for the desktop content
 * id it was given. setMyDesktopContentId must be called before initSelf, because initSelf builds
 * the event data from that id; OMyDesktopLinkPolicyWidget calls it before adding this widget as a
 * child.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OMyDesktopLinkWidget extends OWidgetBase {
    OFrameEventLink frameEventLink;
    private ContentId myDesktopContentId;
        
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        createAndInitFrameEventLink(oc);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
           frameEventLink.render(oc);
    }

    void createAndInitFrameEventLink(OrchidContext oc) throws OrchidException {
        // The link is added as a child before its event data and label are set.
        frameEventLink = createFrameEventLink();
        addAndInitChild(oc, frameEventLink);
        
        EventData eventData = createEventData();
        frameEventLink.setEventData(eventData);

        String label = getLocalizedLabel(oc);
        frameEventLink.setLabel(label);
    }

    String getLocalizedLabel(OrchidContext oc) {
        // The label comes from the message key p.mydesktop.content.name.
        String label = LocaleUtil.format("p.mydesktop.content.name", oc.getMessageBundle());
        return label;
    }

    OFrameEventLink createFrameEventLink() {
        // This assigns the field as well as returning the link; createAndInitFrameEventLink then
        // stores the same instance again.
        frameEventLink = new OFrameEventLink();
        return frameEventLink;
    }

    EventData createEventData() {
        EventData eventData = EventDataUtil.createContentEventData("view", "work", myDesktopContentId, null);
        return eventData;
    }

    void setMyDesktopContentId(ContentId myDesktopContentId) {
        this.myDesktopContentId = myDesktopContentId;
    }
}
