/*
 * Widget that renders a hidden div wrapping a busy image and also acts as a lifecycle hook
 * factory, so the client hook it creates finds that div by the widget's compound id. init must run
 * before rendering, because it creates the image, sets its src and adds it as a child. The image
 * path can be set before or after init.
 */
package com.dorvavia.orchid.ajax.lifecyclehook;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEventLifecycleHookFactory;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * A busy image indicator.
 * 
 *
 */
@PublicApi
public class OAjaxBusyIndicator extends OWidgetBase implements
        AjaxEventLifecycleHookFactory {
    private OImage busyImage;

    private String imagePathRelative = "/ajax/busy_indicator_big_green.gif";

    private boolean centerInWindow = true;

    private String customCssClass = "";

    public void init(OrchidContext oc) throws OrchidException {
        super.init(oc);

        busyImage = new OImage();

        updateImagePath(oc);

        addAndInitChild(oc, busyImage);
    }

    public void setImagePathRelative(OrchidContext oc, String pathToImage) throws OrchidException {
        this.imagePathRelative = pathToImage;

        // Before init there is no image yet, so only the path is stored and init applies it later.
        if (busyImage != null) {
            updateImagePath(oc);
        }
    }

    private void updateImagePath(OrchidContext oc) throws OrchidException {
        String imagePath = oc.getPathHandler().getImageDirPath();

        // A slash is added only when the relative path lacks one: image dir "/img" with "x.gif"
        // gives "/img/x.gif", and with "/ajax/x.gif" gives "/img/ajax/x.gif".
        imagePath += (imagePathRelative.startsWith("/")) ? ""
                : "/";
        imagePath += imagePathRelative;

        busyImage.setSrc(imagePath);
    }

    public void setCenterInWindow(boolean value) {
        this.centerInWindow = value;
    }

    public void setCustomCssClass(String cssClass) {
        this.customCssClass = cssClass;
    }

    protected String getIndicatorDivId() throws OrchidException {
        return this.getCompoundId();
    }

    public String createLifecycleHook() throws OrchidException {
        return "new IndicatorLifecycleHook('" + this.getIndicatorDivId() + "', " + centerInWindow + ")";
    }

    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device device = oc.getDevice();

        device.print("<div id=\"");
        device.print(this.getCompoundId());
        // The div starts hidden. With the default empty custom class, the class attribute ends in
        // a trailing space.
        device.print("\" style=\"display: none;\" class=\"ajaxBusyIndicator " + this.customCssClass + "\">");

        busyImage.render(oc);

        device.print("</div>");
    }
}
