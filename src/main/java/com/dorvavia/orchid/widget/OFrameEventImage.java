package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * A frame event button that shows an OImage, with separate stylesheet
 * classes for the clicked and disabled states.
 */

@PublicApi
public class OFrameEventImage extends OFrameEventButton {
    /**
     * Frame event button drawn as an image. Mouse handlers swap between the normal and clicked
     * stylesheet classes.
     */
    private OImage image;
    protected String stylesheetClassClicked = "icon_clicked";
    protected String stylesheetClassDisabledImage = "disabled";

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        // Runs at init, so it replaces any class set earlier.
        setStylesheetClass("icon");
    }

    /**
     * Set the image to show in this button.
     *
     * @param image An OImage object to display in the button
     */

    public void setImage(OrchidContext oc, OImage image) throws OrchidException {
        // A null image is ignored. The previous image is discarded before the new one is added,
        // and the new image is given type='button'.
        if (image != null) {
            if (this.image != null)
                discardChild(this.image);

            image.setExtraAttribute("type", "button");
            this.image = image;
            addAndInitChild(oc, image);
        }
    }

    public OImage getImage() {
        return image;
    }

    /**
     * Return the stylesheet class for "clicked" state.
     */

    public String getStylesheetClassClicked() {
        return stylesheetClassClicked;
    }

    /**
     * Set the stylesheet class for "clicked" state.
     */

    public void setStylesheetClassClicked(String stylesheetClassClicked) {
        this.stylesheetClassClicked = stylesheetClassClicked;
    }

    /**
     * Return the stylesheet class for disabled state.
     */

    public String getStylesheetClassDisabledImage() {
        return stylesheetClassDisabledImage;
    }

    /**
     * Set the stylesheet class for disabled state.
     */

    public void setStylesheetClassDisabledImage(String stylesheetClassDisabledImage) {
        this.stylesheetClassDisabledImage = stylesheetClassDisabledImage;
    }

    public String getOnMouseDown() {
        // Mouse down sets the clicked class, for example this.className="icon_clicked";. Mouse up
        // and mouse out set the normal class back.
        return "this.className=\"" + getStylesheetClassClicked() + "\";";
    }

    public String getOnMouseUp() {
        return "this.className=\"" + getStylesheetClass() + "\";";
    }

    public String getOnMouseOut() {
        return "this.className=\"" + getStylesheetClass() + "\";";
    }

    /**
     * Only the image is drawn as a child. Each render sets the image's class again: none when
     * enabled, the disabled class otherwise. This overwrites any class set on the image elsewhere.
     */
    public void renderChildren(OrchidContext oc) throws OrchidException, IOException {
        if (isEnabled() && (image != null)) {
            image.setStylesheetClass(null);
            image.render(oc);
        }

        if (!isEnabled() && (image != null)) {
            image.setStylesheetClass(getStylesheetClassDisabledImage());
            image.render(oc);
        }
    }
}
