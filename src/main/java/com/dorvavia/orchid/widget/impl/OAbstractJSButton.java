/*
 * Icon-style button whose client behaviour comes from a deferred init script held as a child.
 * initSelf must run before rendering: it creates that script child and sets the base stylesheet
 * class "icon", which subclasses may extend after calling it. Before output, preRender fills the
 * script from getInitScript and copies the tooltip onto the image's alt text. localRender then
 * writes the button followed by that script, while renderChildren writes only the image, styled by
 * the enabled state.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;

import java.io.IOException;

/**
 * Abstract superclass for JavaScript buttons: an icon button that renders a
 * deferred init script bound to an optional field widget.
 */
public abstract class OAbstractJSButton extends OButton implements JSButton
{
    protected String stylesheetClassClicked = "icon_clicked";
    protected String stylesheetClassDisabledImage = "disabled";
    protected OJavaScript _initScript;
    
    protected JSWidget _fieldWidget;
    protected OImage image;
    protected String altText;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        _initScript = new OJavaScript();
        // The deferred flag is set before the script is added as a child, and its text stays empty
        // until preRender fills it.
        _initScript.setIsDeferred(true);
        addAndInitChild(oc, _initScript);
        
        setStylesheetClass("icon");
    }
    
    public void setImage(OrchidContext oc, OImage image)
        throws OrchidException
    {
        // A null image is ignored and leaves any current image in place; a new image replaces the
        // previous child, which is discarded, so at most one image child is kept.
        if (image != null)
        {
            if (this.image != null)
                discardChild(this.image);
            image.setExtraAttribute("type", "button");
            this.image = image;
            addAndInitChild(oc, image);
        }
    }

    public OImage getImage()
    {
        return image;
    }

    public String getStylesheetClassClicked()
    {
        return stylesheetClassClicked;
    }

    public void setStylesheetClassClicked(String stylesheetClassClicked)
    {
        this.stylesheetClassClicked = stylesheetClassClicked;
    }

    public String getStylesheetClassDisabledImage()
    {
        return stylesheetClassDisabledImage;
    }

    public void setStylesheetClassDisabledImage(String stylesheetClassDisabledImage)
    {
        this.stylesheetClassDisabledImage = stylesheetClassDisabledImage;
    }

    public void setTooltip(String tooltip)
    {
        // The tooltip is stored twice: as the title, which getTooltip reads back, and as altText,
        // which preRender later copies onto the image.
        this.altText = tooltip;
        setTitle(tooltip);
    }
    
    public String getTooltip()
    {
        return getTitle();
    }

    public void setFieldWidget(JSWidget fieldWidget)
    {
        this._fieldWidget = fieldWidget;
    }

    public JSWidget getFieldWidget()
    {
        return _fieldWidget;
    }

    public String getFriendlyName() throws OrchidException {
        return null;
    }

    public String[] getJSScriptDependencies() {
        // this class has no script dependencies
        return null;
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getInitParams() throws OrchidException {
        // The order is fixed: field widget id (null when no field widget is set), normal class,
        // clicked class, then disabled-image class.
        return new String[] {
                (_fieldWidget != null ? JSWidgetUtil.toJSString(_fieldWidget.getCompoundId()) : null),
                JSWidgetUtil.toJSString(getStylesheetClass()),
                JSWidgetUtil.toJSString(getStylesheetClassClicked()),
                JSWidgetUtil.toJSString(getStylesheetClassDisabledImage())
        };
    }
    
    public void preRender(OrchidContext oc)
        throws OrchidException
    {
        if (_initScript != null)
            _initScript.setScript(getInitScript());
        
        if (altText != null && getImage() != null)
        {
            getImage().setAltText(altText);
        }
    }
        
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
    	super.localRender(oc);
        // The init script is rendered directly after the button markup; this relies on initSelf
        // having created it.
        _initScript.render(oc);
    }
       
    @Override
    public void renderChildren(OrchidContext oc) throws OrchidException, IOException
    {
        // The two branches exclude each other, so the image renders at most once: when enabled its
        // class is cleared, and when disabled it gets the disabled-image class ("disabled" by
        // default). No other child is rendered here.
        if (isEnabled() && image != null)
        {
            image.setStylesheetClass(null);
            image.render(oc);
        }

        if (!isEnabled() && image != null)
        {
            image.setStylesheetClass(getStylesheetClassDisabledImage());
            image.render(oc);
        }
    }
}
