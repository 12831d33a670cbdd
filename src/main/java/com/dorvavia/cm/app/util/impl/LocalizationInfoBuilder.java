/*
 * Adds localization icon properties to a ContentInfo. Main contents get the fixed main icon and a
 * title key. Localized instances of the configured type get the variant's icon and name. The type
 * is resolved once from a string in the constructor; if that fails it stays null and only the
 * main-content case can apply.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.orchid.widget.LocalizationWidgets;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalizationInfoBuilder extends ContentInfoBuilder {
    private static String CLASS = LocalizationInfoBuilder.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private LocalizationType localizationType;

    public static final String LOCALIZATION_ICON_SRC = "localizationIconSrc";
    public static final String LOCALIZATION_ICON_TITLE = "localizationIconTitle";

    public LocalizationInfoBuilder(String localizationTypeString) {
        try {
            // On failure localizationType stays null, which turns off the instance branch in
            // fillContentInfo.
            localizationType = LocalizationEngine.getLocalizationType(localizationTypeString);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "fillContentInfo",
                    "Could not fetch localization type for  " + localizationTypeString, e);
        }
    }
    @Override
    public void fillContentInfo(ContentInfo contentInfo,
                                ContentId contentId,
                                Policy policy,
                                PolicyCMServer cmServer,
                                UserId userId,
                                UIContext ui,
                                OrchidContext oc)
    {
        // Only the policy's content and the server are used; the id, user, UI context and Orchid
        // context are ignored.
        fillContentInfo(contentInfo, policy.getContent(), cmServer);
    }

    public void fillContentInfo(ContentInfo contentInfo, ContentRead c, PolicyCMServer cmServer) {
        // The context is fetched here because this overload has no context parameter; it is needed
        // for the variant icon lookup.
        OrchidContext oc = WidgetUtil.getOrchidContext();

        try {
            if (LocalizationUtil.isMainContent(c)) {
                contentInfo.setProperty(LOCALIZATION_ICON_SRC, GuiLocalizationUtil.MAIN_ICON);
                // The title here is a message key, while the instance branch sets the variant's
                // name itself.
                contentInfo.setProperty(LOCALIZATION_ICON_TITLE, "cm.label.localization.main");
            } else if ((localizationType != null) &&
                         LocalizationUtil.isLocalizedInstance(c, localizationType, cmServer)) {
                // The variant is read from the instance and gives both the icon source and the
                // title.
                LocalizationVariant localizationVariant = LocalizationUtil.getLocalizationVariantFromInstance(c, cmServer);
                String localizationIconSrc = LocalizationWidgets.getVariantIconSrc(oc, cmServer, c, localizationVariant);

                contentInfo.setProperty(LOCALIZATION_ICON_SRC, localizationIconSrc);
                contentInfo.setProperty(LOCALIZATION_ICON_TITLE, localizationVariant.getVariantName());
            }
        } catch (Exception e) {
            // Failures are logged at WARNING and do not propagate, so contentInfo keeps whatever
            // properties it had before the error.
            logger.logp(Level.WARNING, CLASS, "fillContentInfo", "Exception while retrieving localization info for content " + c.getContentId(), e);
        }
    }
}
