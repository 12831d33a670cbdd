/*
 * Finds the language the current caller has chosen and uses it to swap a main localized content
 * for its instance in that language. getCurrentUserLanguage reads a component from the caller's
 * user data content. getCurrentUserLanguageAsVariant turns that string into a LocalizationVariant
 * and returns null when no language is set or the lookup fails. getCurrentLocalizedInstance builds
 * on that variant and falls back to the content it was given whenever no swap is possible.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GuiLocalizationUtil {
    private static String CLASS = GuiLocalizationUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public static final String MAIN_ICON = "images/icons/localization-main.png";

    public static String getCurrentUserLanguage(PolicyCMServer cmServer) throws CMException {
        Caller currentCaller = cmServer.getCurrentCaller();
        // The user data content is looked up by an external id made from the caller's principal id
        // string, and the cast expects that content to be UserData.
        UserData currentUserData = (UserData) cmServer.getContent(new ExternalContentId(currentCaller.getUserId().getPrincipalIdString()));
        return currentUserData.getComponent("dorvavia.localization", "language");
    }

    public static LocalizationVariant getCurrentUserLanguageAsVariant(PolicyCMServer cmServer) {
        try {
            String currentUserLanguage = getCurrentUserLanguage(cmServer);
            // A null or empty language means the user has no preference, so no variant is resolved
            // and null is returned.
            if (currentUserLanguage != null && currentUserLanguage.length() > 0) {
                return LocalizationUtil.getLocalizationVariant(currentUserLanguage, cmServer);
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getCurrentUserLanguageAsVariant", "Could not get user's current language", e);
            return null;
        }
    }

    public static ContentRead getCurrentLocalizedInstance(ContentRead content, PolicyCMServer cmServer) {
        try {
            // Only main contents are swapped; any other content, such as an instance, is returned
            // unchanged.
            if (LocalizationUtil.isMainContent(content)) {
                LocalizationVariant currentLocalizationVariant = getCurrentUserLanguageAsVariant(cmServer);
                if (currentLocalizationVariant == null) {
                    return content;
                }
                ContentId currentLanguageInstanceId = LocalizationEngine.getLocalizedInstanceId(content, currentLocalizationVariant);
                return cmServer.getContent(currentLanguageInstanceId);
            } else {
                return content;
            }
        } catch (Exception e) {
            // On failure the content passed in is returned, so callers still get something to
            // show.
            logger.logp(Level.WARNING, CLASS, "getCurrentLocalizedInstance", "Could retrieve localized instance for " + content.getContentId(), e);
            return content;
        }
    }
}
