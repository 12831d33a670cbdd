/*
 * Shows a fixed image whose source comes from the "sourcePath" layout parameter, empty by default;
 * initSelf builds the OImage child and localRender renders only that child.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OImageLayoutWidget
    extends OLayoutFieldWidget
{
    private OImage image;

    private String sourcePath;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        sourcePath = LayoutUtil.getLayoutParameter("sourcePath", "", getLayoutDefinition(), getPolicy());
        image = new OImage();
        image.setSrc(sourcePath);
        addAndInitChild(oc, image);
    }
    
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        // image is set only in initSelf, so nothing is printed before that.
        if (image != null) {
            image.render(oc);
        }
    }
    
}
