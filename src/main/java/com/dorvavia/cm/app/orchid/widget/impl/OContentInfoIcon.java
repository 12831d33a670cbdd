/*
 * Renders a content item's icon and an optional localization icon. When copy mode is on, it also
 * renders a copy button, a deferred init script and a hidden field that holds the encoded resource
 * data. initSelf creates the children, and postInit then fills in the script. preRender copies the
 * icon source, titles, id and name from the ContentInfo into the image children, but only after
 * setContentInfo has flagged a change. localRender writes whichever children apply.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;

public class OContentInfoIcon extends OWidgetBase implements JSWidget, JSClipboardClient {
    /**
     * Must be set before initSelf, because only then are the copy button, script and hidden field
     * created. Turning it on later creates nothing, and localRender's null checks skip the copy
     * parts.
     */
    private boolean jsCopy = false;

    private ContentInfo contentInfo;

    private OHidden hiddenResource;

    /**
     * Starts true and is set again by setContentInfo, then cleared at the end of preRender. The
     * image attributes are therefore rebuilt once per content change rather than on every render.
     */
    private boolean updateNeeded = true;

    private String contentIdString;

    private String iconSrc;

    private String localizationIconSrc;

    private String stylesheetClass;

    private String name;

    private OImage iconImage;

    private OImage localizedIconImage;

    private JSButton copyButton;

    private OJavaScript initJSWidget;

    private boolean showIcon = true;

    public void initSelf(OrchidContext oc) throws OrchidException {
        iconImage = new OImage();
        addAndInitChild(oc, iconImage);

        localizedIconImage = new OImage();
        addAndInitChild(oc, localizedIconImage);

        // These three copy-related children exist only in copy mode. Any code that uses them
        // outside that mode must check for null.
        if (jsCopy) {
            copyButton = JSWidgetUtil.createCopyButton(oc,
                    getCopyButtonTooltip());
            copyButton.setFieldWidget(this);
            addAndInitChild(oc, copyButton);

            initJSWidget = new OJavaScript();
            initJSWidget.setIsDeferred(true);
            addAndInitChild(oc, initJSWidget);

            hiddenResource = new OHidden();
            addAndInitChild(oc, hiddenResource);
        }
    }

    @Override
    public void postInit(OrchidContext oc) throws OrchidException {
        // initJSWidget is null unless copy mode was on at init. In that case no init script is
        // generated.
        if (initJSWidget != null) {
            initJSWidget.setScript(getInitScript());
        }
    }

    public void setContentInfo(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
        updateNeeded = true;
    }

    public void setStylesheetClass(String stylesheetClass) {
        this.stylesheetClass = stylesheetClass;
    }

    public String getContentIdString() {
        return contentIdString;
    }

    public void setContentIdString(String contentIdString) {
        this.contentIdString = contentIdString;
    }

    public String getIcon() {
        return iconSrc;
    }

    public void setIcon(String icon) {
        this.iconSrc = icon;
    }

    public OImage getIconImage() {
        return iconImage;
    }

    @Override
    public void preRender(OrchidContext oc) {
        // With no ContentInfo the images get no attributes from it. iconSrc then keeps any value
        // given through setIcon, which localRender uses to decide whether to draw the icon.
        if (updateNeeded == false || contentInfo == null) {
            return;
        }

        iconSrc = contentInfo.getIconSrc(oc);

        // When this property is absent, localizedIconImage gets a null src and localRender leaves
        // it out.
        localizationIconSrc = contentInfo.getProperty("localizationIconSrc");

        String localizationIconTitle = contentInfo
                .getProperty("localizationIconTitle");
        localizationIconTitle = LocaleUtil.format(localizationIconTitle, oc
                .getMessageBundle());
        
        contentIdString = contentInfo.getId().getContentIdString();
        name = contentInfo.getName();

        // The hidden value carries the encoded resource data. Its compound id is passed to the
        // client widget through getInitParams.
        if (hiddenResource != null) {
            hiddenResource.setValue(JSClipEncoder.getDefaultEncoder()
                    .encodeClip(contentInfo.getResourceData()));
        }

        iconImage.setSrc(iconSrc);
        iconImage.setAltText(contentIdString);
        iconImage.setTitle(contentIdString);
        iconImage.setStylesheetClass(stylesheetClass);
        iconImage.setExtraAttribute("dorvavia:contentname", StringUtil.notNull(name));

        localizedIconImage.setSrc(localizationIconSrc);
        localizedIconImage.setAltText(localizationIconTitle);
        localizedIconImage.setTitle(localizationIconTitle);
        localizedIconImage.setStylesheetClass(stylesheetClass);
        localizedIconImage.setExtraAttribute("dorvavia:action", "localizationPopup");
        localizedIconImage.setExtraAttribute("dorvavia:contentid", contentIdString);

        updateNeeded = false;
    }

    public void localRender(OrchidContext orchidContext) throws IOException,
            OrchidException {

        // The localization icon is drawn only together with the main icon. Hiding the icon, or
        // having no icon source, suppresses both.
        if (showIcon && iconSrc != null) {

            iconImage.render(orchidContext);

            if (localizationIconSrc != null) {
                localizedIconImage.render(orchidContext);
            }
        }

        if (hiddenResource != null) {
            hiddenResource.render(orchidContext);
        }

        // The copy button and its script are written only when copy mode was on at init, since
        // both children are created only then.
        if (jsCopy && copyButton != null && initJSWidget != null) {
            copyButton.render(orchidContext);
            initJSWidget.render(orchidContext);
        }
    }

    public final String getJSWidgetClassName() {
        return "JSContentInfoIcon";
    }

    public final String getFriendlyName() {
        return null;
    }

    public final String[] getJSScriptDependencies() {
        return null;
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    /**
     * Reads hiddenResource, which initSelf creates only in copy mode. postInit asks for the init
     * script only when initJSWidget exists, which is also only in copy mode.
     */
    public String[] getInitParams() throws OrchidException {
        return new String[] { JSWidgetUtil
                .toJSString(hiddenResource.getCompoundId()) };
    }

    public void setJSCopy(boolean jsCopy) {
        this.jsCopy = jsCopy;
    }

    public final boolean hasJSCopy() {
        return jsCopy;
    }

    /**
     * Returns a message key rather than display text. initSelf hands it to the copy button as its
     * tooltip.
     */
    public String getCopyButtonTooltip() {
        return "cm.label.CopyContentReference";
    }

    public final boolean hasJSPaste() {
        return false;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

    public JSButton getCopyButtonWidget() {
        return copyButton;
    }

    public JSButton getPasteButtonWidget() {
        return null;
    }

    public void showIcon(boolean b) {
        showIcon = b;
    }

}
