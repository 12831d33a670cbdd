/*
 * Builds small widgets that show how a content instance is localized. For main content it offers a
 * plain icon or a clickable frame-event image. For an instance in a localization variant it offers
 * an icon or button that uses the variant policy's icon. LocalizationUtil decides whether content
 * is main and finds the variant and its policy, and only a policy implementing IconAware supplies
 * an icon. Each method returns null when its case does not apply, so callers must check for null.
 * getVariantIcon takes its image source from getVariantIconSrc.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.util.IconAware;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventImage;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

/**
 * Currently allows you to:
 * <ul>
 * <li>Add an icon showing that an instance is in the main localization</li>
 * <li>Add an icon showing that an instance is in a certain localization variant</li>
 * <li>Add a button to view the instance in the main localization</li>
 * <li>Add a button to view the instance in a certain localization variant</li>
 * </ul>
 */
public class LocalizationWidgets
{

    /**
     * The alt text and title both come from the localized "cm.localization.main" message. The
     * result is null for content that is not main content.
     */
    public static OImage getMainIcon(OrchidContext oc, ContentRead content) 
        throws CMException, OrchidException
    {
        if (LocalizationUtil.isMainContent(content)) {

            OImage image = new OImage();
            image.setSrc("images/icons/localization-main.png");
            String main =
                LocaleUtil.format("cm.localization.main", oc
                        .getMessageBundle());

            image.setAltText(main);
            image.setTitle(main);
            // Only the plain icons get the "icon" stylesheet class; the button variants leave the
            // image unstyled.
            image.setStylesheetClass("icon");

            return image;
        }

        return null;
    }

    public static OWidget getMainButton(OrchidContext oc, ContentRead content) 
            throws CMException, OrchidException
    {
        if (LocalizationUtil.isMainContent(content)) {

            OFrameEventImage mainButton = new OFrameEventImage();

            OImage image = new OImage();
            image.setSrc("images/icons/localization-main.png");
            String main =
                LocaleUtil.format("cm.localization.main", oc.getMessageBundle());

            image.setAltText(main);
            image.setTitle(main);
            mainButton.setImage(oc, image);

            // The click event views the same content id that was passed in, so the button opens
            // this instance itself.
            EventData eventData =
                Actions.getViewEventData(content.getContentId());
            mainButton.setEventDataToInit(eventData);

            return mainButton;
        }

        return null;
    }

    /**
     * The result depends only on the variant and cmServer. It is null when the variant is null,
     * when the variant's policy is not IconAware, or when getIcon returns null.
     */
    public static String getVariantIconSrc(OrchidContext oc, PolicyCMServer cmServer, ContentRead content,
            LocalizationVariant localizationVariant) throws CMException
    {
        String icon = null;

        if (localizationVariant != null) {

            Policy variantPolicy = LocalizationUtil
                    .getPolicyForLocalizationVariant(localizationVariant,
                            cmServer);

            if (variantPolicy instanceof IconAware) {
                icon = ((IconAware) variantPolicy).getIcon(null);
            }
        }
        return icon;
    }

    public static OImage getVariantIcon(OrchidContext oc, PolicyCMServer cmServer, ContentRead content)
            throws CMException, OrchidException
    {
        // The variant can be null for content that is not a variant instance, and
        // getVariantIconSrc then returns null.
        LocalizationVariant variant =
            LocalizationUtil.getLocalizationVariantFromInstance(content,
                    cmServer);

        String icon = getVariantIconSrc(oc, cmServer, content, variant);

        // A non-null icon can only come from a non-null variant, so the variant.getVariantName()
        // calls below are only reached when a variant exists.
        if (icon != null) {
            OImage image = new OImage();
            image.setSrc(icon);
            image.setAltText(variant.getVariantName());
            image.setTitle(variant.getVariantName());
            image.setStylesheetClass("icon");
            return image;
        } else {
            return null;
        }
    }

    /**
     * Unlike getVariantIcon, this returns a button whenever a variant exists, even if its policy
     * supplies no icon.
     */
    public static OWidget getVariantButton(OrchidContext oc, PolicyCMServer cmServer, ContentRead content)
            throws CMException, OrchidException
    {
        LocalizationVariant variant =
            LocalizationUtil.getLocalizationVariantFromInstance(content,
                    cmServer);

        if (variant != null) {

            String icon = null;

            // This repeats the lookup in getVariantIconSrc inline, because the variant is already
            // resolved here.
            Policy variantPolicy = LocalizationUtil
                    .getPolicyForLocalizationVariant(variant, cmServer);

            if (variantPolicy instanceof IconAware) {
                icon = ((IconAware) variantPolicy).getIcon(null);
            }
            
            OFrameEventImage variantButton = new OFrameEventImage();

            OImage image = new OImage();
            image.setSrc(icon);
            image.setAltText(variant.getVariantName());
            image.setTitle(variant.getVariantName());
            variantButton.setImage(oc, image);

            EventData eventData =
                Actions.getViewEventData(content.getContentId());
            variantButton.setEventDataToInit(eventData);

            return variantButton;
        } else {

            // Returns null when the content does not belong to any localization variant.
            return null;
        }
    }
}
