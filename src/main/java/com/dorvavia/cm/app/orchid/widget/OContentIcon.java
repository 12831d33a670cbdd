/*
 * Renders a content's standard icon and, when localization data supplies a source, a second image
 * that carries attributes for a localization popup. initSelf creates the two child images.
 * initContent stores the policy and server. updateSelf reads the icon source and localization
 * properties and configures both images. localRender draws each image only when its source is
 * non-null.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays a standard icon.
 */
@PublicApi
public class OContentIcon extends OWidgetBase
{
    /**
     * Passed as the source class name to logp, so warnings are reported under this class.
     */
    private static String CLASS = OContentIcon.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private Policy policy;
    private PolicyCMServer cmServer;
    /**
     * Set by initContent; when it is false, updateSelf returns at once without touching the
     * images.
     */
    private boolean updateNeeded = true;

    private OImage iconImage;
    private OImage localizedIconImage;
    private String iconSrc;
    private String localizationIconSrc;
    private String stylesheetClass;
    private String title;
    private String altText;

    public OContentIcon() {
        super();
    }

    public void initSelf(OrchidContext oc) throws OrchidException {
        iconImage = new OImage();
        addAndInitChild(oc, iconImage);
        localizedIconImage = new OImage();
        addAndInitChild(oc, localizedIconImage);
    }

    /**
     * Resolves the policy from the content's id. Any exception, including one from a null content,
     * is logged as a warning, and the earlier policy and server are kept.
     */
    public void initContent(ContentRead content, PolicyCMServer cmServer) {
        try {
            ContentId contentId = content.getContentId();
            Policy policy = cmServer.getPolicy(contentId);

            initContent(policy, cmServer);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initContent", "Exception when populating with data", e);
        }
    }

    /**
     * Only stores the data; the images are configured later, in updateSelf.
     */
    public void initContent(Policy policy, PolicyCMServer cmServer) {
        this.policy = policy;
        this.cmServer = cmServer;
        updateNeeded = true;
    }

    /** Sets the CSS class of the icon images. */
    public void setStylesheetClass(String stylesheetClass) {
        this.stylesheetClass = stylesheetClass;
    }

    public void setStyle(String style) {
    }

    public void setTitle(String title) {
        this.title  = title;
    }

    /** Set an alternative text for the icon. */
    public void setAltText(String altText) {
        this.altText  = altText;
    }

    /**
     * Get the source of the icon
     * @return The icon URL.
     */
    public String getSrc() {
        return iconSrc;
    }

    public void updateSelf(OrchidContext oc) {
        if(!updateNeeded) {
            return;
        }

        if (policy != null) {
            iconSrc = UIUtil.getIconSrc(policy, oc);

            // Optimize this - only do this if there is a localization action ...
            ContentInfo contentInfo = new ContentInfo(policy.getContentId());
            // Fills contentInfo with localization properties; the localization icon source and
            // title are read from it just below.
            new LocalizationInfoBuilder("language").fillContentInfo(contentInfo, policy.getContent(), cmServer);

            localizationIconSrc = contentInfo.getProperty("localizationIconSrc");
            String localizationIconTitle = contentInfo.getProperty("localizationIconTitle");
            // The title is formatted against the message bundle, so a message key or pattern can
            // be used as the title.
            localizationIconTitle = LocaleUtil.format(localizationIconTitle, oc.getMessageBundle());

            // The id string is the popup's target content, and it is the fallback text when no alt
            // text or title has been set.
            String contentIdString = contentInfo.getId().getContentIdString();
            localizedIconImage.setSrc(localizationIconSrc);
            localizedIconImage.setAltText(localizationIconTitle);
            localizedIconImage.setTitle(localizationIconTitle);
            localizedIconImage.setStylesheetClass(stylesheetClass);
            localizedIconImage.setExtraAttribute("dorvavia:action", "localizationPopup");
            localizedIconImage.setExtraAttribute("dorvavia:contentid", contentIdString);

            iconImage.setSrc(getSrc());
            // With altText null, the alt text becomes the id string formatted through the message
            // bundle.
            iconImage.setAltText(LocaleUtil.format(altText != null ? altText : contentIdString, oc.getMessageBundle()));
            iconImage.setTitle(LocaleUtil.format(title != null ? title : contentIdString, oc.getMessageBundle()));
            iconImage.setStylesheetClass(stylesheetClass);

            updateNeeded = true;
        } else {
            // Without a policy only the main image is configured; localizationIconSrc keeps
            // whatever value it had before.
            iconSrc = UIUtil.getIconSrc(policy, oc);
            iconImage.setSrc(getSrc());
            iconImage.setStylesheetClass(stylesheetClass);
        }
    }

    public void localRender(OrchidContext orchidContext) throws IOException, OrchidException {
        // A null source suppresses the image completely instead of rendering an empty image tag.
        if (iconSrc != null) {
            iconImage.render(orchidContext);
        }

        if (localizationIconSrc != null) {
            localizedIconImage.render(orchidContext);
        }
    }
}
