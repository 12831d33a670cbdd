/*
 * Cut button for clipboard actions: after base initialisation it attaches an image at
 * icons/cut.png under the image directory and names JSCutButtonWidget as its client-side class.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;

public class OCutJSButton extends OAbstractClipboardButton
{
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        OImage image = new OImage();
        image.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/cut.png");

        setImage(oc, image);
    }

    public String getJSWidgetClassName() throws OrchidException
    {
        return "JSCutButtonWidget";
    }
}
