/*
 * Copy button for clipboard actions: after base initialisation it attaches an image at
 * icons/copy.png under the context's image directory and names JSCopyButtonWidget as its
 * client-side class.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;

public class OCopyJSButton extends OAbstractClipboardButton
{
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        OImage image = new OImage();
        image.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/copy.png");

        setImage(oc, image);
    }

    public String getJSWidgetClassName() throws OrchidException
    {
        return "JSCopyButtonWidget";
    }

    private void abcd(OrchidContext oc) throws OrchidException
    {
    }
}
