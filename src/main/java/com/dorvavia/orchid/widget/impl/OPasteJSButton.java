/*
 * Clipboard button that shows icons/paste.png from the image directory and gives
 * JSPasteButtonWidget as its client-side widget class name.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;

public class OPasteJSButton extends OAbstractClipboardButton { 

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);           
        OImage image = new OImage();
        image.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/paste.png");        
        setImage(oc, image);
        // Starts disabled; nothing in this class enables it again.
        setEnabled(false);
    }

    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return "JSPasteButtonWidget";
    }
}
