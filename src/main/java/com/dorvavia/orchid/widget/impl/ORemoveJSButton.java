/*
 * Script-driven button that shows icons/delete.png from the image directory and reports
 * JSRemoveButtonWidget as its client-side widget class; the image is set after the superclass
 * initialization runs.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;

public class ORemoveJSButton extends OAbstractJSButton {

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        OImage image = new OImage();
        image.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/delete.png");
        setImage(oc, image);
    }
    
    public String getJSWidgetClassName() throws OrchidException {
        return "JSRemoveButtonWidget";
    }
}
