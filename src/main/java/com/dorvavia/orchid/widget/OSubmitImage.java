package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * An image that can be clicked upon to submit a form. Some people call this
 * type of button 'an image link'
 * <P>
 *
 *   Note that,
 *   a) the OSubmitImage switches its class name on the onmousedown,
 *      onmouseup and onmouseout events.
 *   b) OSubmitImage might have two additional style classes:
 *      stylesheetClassClicked and stylesheetClassDisabledImage.
 *      public void setStylesheetClassClicked(String className)
 *      public void setStylesheetClassDisabledImage(String className)
 *   c) the stylesheet class is set to "icon" when the widget is initialized.
 *
 */
@PublicApi
public class OSubmitImage
        extends OSubmitButton
{
    protected OImage image;

    /**
     * Defaults for the pressed-image class and the disabled-image class.
     */
    protected String stylesheetClassClicked = "icon_clicked", stylesheetClassDisabledImage = "disabled";

    private boolean renderEnabled;

    public void initSelf(OrchidContext oc)
            throws OrchidException
    {
        super.initSelf(oc);

        // Rendering is re-enabled on every init. Calling setRenderEnabled(false) afterwards
        // suppresses all output.
        renderEnabled = true;

        // This overwrites any class set before init, so a different class must be set after init
        // to stay.
        setStylesheetClass("icon");
    }

    /**
     * Adds an image based on an OImage
     */
    public void addImage(OrchidContext oc, OImage image)
            throws OrchidException
    {
        setImage(oc, image);
    }

    /**
     * Set the image to be used on this submit button.
     *
     * @param oc
     *          orchid context
     * @param image
     *          the image to use
     * @throws OrchidException
     *           if failure.
     */

    public void setImage(OrchidContext oc, OImage image)
            throws OrchidException
    {
        // A null image is ignored and leaves the current image in place.
        if (image != null)
        {
            // The previous image is discarded first, so at most one image child is kept.
            if (this.image != null)
            {
                discardChild(this.image);
            }

            image.setExtraAttribute("type", "button");
            this.image = image;
            addAndInitChild(oc, image);
        }
    }

    /**
     * Return the image associated with this submit button.
     *
     * @return OImage the image.
     */

    public OImage getImage()
    {
        return image;
    }

    /**
     * Returns the stylesheet class that is applied to the image when the mouse is clicked.
     * By default "icon_clicked".
     *
     * @return String the className applied to the image in an onclick scenario.
     */
    public String getStylesheetClassClicked()
    {
        return stylesheetClassClicked;
    }

    /**
     * Sets the stylesheet class that is applied to the image when the mouse is clicked.
     * By default "icon_clicked".
     *
     * @param stylesheetClassClicked the className applied to the image in an onclick scenario.
     */
    public void setStylesheetClassClicked(String stylesheetClassClicked)
    {
        this.stylesheetClassClicked = stylesheetClassClicked;
    }


    /**
     * Returns the stylesheet class that is applied to the image when the widget is disabled.
     * By default "disabled".
     *
     * @return String the className applied to the image when the widget is disabled.
     */
    public String getStylesheetClassDisabledImage()
    {
        return stylesheetClassDisabledImage;
    }


    /**
     * Sets the stylesheet class that is applied to the image when the widget is disabled.
     * By default "disabled".
     *
     * @param stylesheetClassDisabledImage the className applied to the image when the widget is disabled.
     */
    public void setStylesheetClassDisabledImage(String stylesheetClassDisabledImage)
    {
        this.stylesheetClassDisabledImage = stylesheetClassDisabledImage;
    }

    /**
     * Returns the javascript that is used for the onmousedown event for the image link.
     *
     * @return String the Javascript that is used for the onmousedown event.
     */
    public String getOnMouseDown()
    {
        // Mouse down switches to the clicked class. Mouse up and mouse out restore
        // getStylesheetClass, which is "icon" after init.
        return "this.className=\"" + getStylesheetClassClicked() + "\";";
    }


    /**
     * Returns the javascript that is used for the onmouseup event for the image link.
     *
     * @return String the Javascript that is used for the onmouseup event.
     */
    public String getOnMouseUp()
    {
        return "this.className=\"" + getStylesheetClass() + "\";";
    }

    /**
     * Returns the javascript that is used for the onmouseout event for the image link.
     *
     * @return String the Javascript that is used for the onmouseout event.
     */
    public String getOnMouseOut()
    {
        return "this.className=\"" + getStylesheetClass() + "\";";
    }

    /**
     * Renders the image, using the disabled image class when this
     * widget is disabled.
     *
     * @param oc orchid context
     * @throws OrchidException if orchid fails
     * @throws IOException     if output fails
     */
    public void renderChildren(OrchidContext oc)
        throws OrchidException, IOException
    {
        // image button
        if (isEnabled() == true)
        {
            // When enabled, the image's own class is cleared to null.
            if (image != null) {
                image.setStylesheetClass(null);
                image.render(oc);
            }
        }

        //image button
        if (isEnabled() == false) {
            // When disabled, the image gets the disabled class, "disabled" by default. Only the
            // image child is rendered here, never other children.
            if (image != null) {
                image.setStylesheetClass(getStylesheetClassDisabledImage());
                image.render(oc);
            }
        }
    }

    public void render(OrchidContext oc)
            throws OrchidException, IOException
    {
        // When render is disabled, nothing is written at all, including the hidden input.
        if (isRenderEnabled())
        {
            super.render(oc);
        }
    }

    public boolean isRenderEnabled()
    {
        return renderEnabled;
    }

    public void setRenderEnabled(boolean renderEnabled)
    {
        this.renderEnabled = renderEnabled;
    }
}
