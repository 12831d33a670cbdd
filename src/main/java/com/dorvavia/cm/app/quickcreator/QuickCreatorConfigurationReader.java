/*
 * Builds the list of quick-create entries for the current caller of a CM server.
 * getUserConfiguredItems prefers entries stored in the user's preferences policy, the quickCreator
 * child of the content whose external id is the user's principal id, and otherwise lists every
 * template of every category under a default category. That listing runs through a category model
 * initialized once in the constructor with the same server. Failures are logged and become an
 * empty list or a zero timestamp, except in getConfiguredItems, which throws them.
 */
package com.dorvavia.cm.app.quickcreator;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.orchid.model.impl.InputTemplateCategoryModel;
import com.dorvavia.cm.app.orchid.model.impl.TemplateCategory;
import com.dorvavia.cm.app.quickcreator.policy.QuickCreatorPreferencesPolicy;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuickCreatorConfigurationReader {
    private InputTemplateCategoryModel model;
    private final PolicyCMServer cmServer;
    private static final Logger logger = LogUtil.getLog();

    public QuickCreatorConfigurationReader(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
        model = new InputTemplateCategoryModel();
        // The model is initialized here, before getConfiguredItems calls getCategories on it.
        model.init(cmServer);
    }

    /**
     * Get the list of QuickCreatorConfigurationItem for the current user.
     */
    public List<QuickCreatorConfigurationItem> getUserConfiguredItems(ContentId defaultCategoryId) {
        try {
            QuickCreatorPreferencesPolicy preferences = getPreferences();

            // Stored entries are used only once the initialized flag is set; otherwise, or if
            // reading fails, control drops through to the default category.
            if (preferences != null && preferences.hasQuickCreatorPreferences()) {
                return preferences.getQuickCreatorPreferences();
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Reading user configuration failed", e);
        }

        // default configuration
        try {
            return getConfiguredItems(defaultCategoryId);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Reading default configuration failed", e);
            return Collections.emptyList();
        }
    }

    private QuickCreatorPreferencesPolicy getPreferences() throws CMException {
        UserId userId = cmServer.getCurrentCaller().getUserId();
        // The user's content is looked up by an external id made from the principal id string.
        Policy userPolicy = cmServer.getPolicy(new ExternalContentId(userId.getPrincipalIdString()));
        QuickCreatorPreferencesPolicy preferences = (QuickCreatorPreferencesPolicy) userPolicy
            .getChildPolicy("quickCreator");
        return preferences;
    }

    /**
     * Get the time stamp for the last quick creator configuration change.
     */
    public long lastConfigChange() {
        try {
            QuickCreatorPreferencesPolicy preferences = getPreferences();
            if (preferences == null) {
                // Zero stands for no preferences content and is also returned on failure, so the
                // value alone does not tell the two apart.
                return 0;
            }

            return preferences.getVersionInfo().getCommitted();

        } catch (CMException e) {
            logger.log(Level.WARNING, "Get Preferences last change failed", e);
            return 0;
        }
    }

    public List<QuickCreatorConfigurationItem> getConfiguredItems(ContentId rootCategoryId) throws CMException {
        List<QuickCreatorConfigurationItem> configurationItems = new ArrayList<QuickCreatorConfigurationItem>();
        List<?> categories = model.getCategories(rootCategoryId);

        for (Object categoryObject : categories) {
            TemplateCategory category = (TemplateCategory) categoryObject;
            for (Object templateObject : category.getTemplateInfos()) {
                ContentInfo contentInfo = (ContentInfo) templateObject;
                // Each template becomes one item named and labelled from its content info, with no
                // custom label or target and its category's major; order follows categories, then
                // templates within each.
                QuickCreatorConfigurationItem configItem = new QuickCreatorConfigurationItem(contentInfo.getName(),
                    contentInfo.getProperty("label"), null, contentInfo.getId(), null, category.getCategoryMajor());
                configurationItems.add(configItem);
            }
        }

        return configurationItems;
    }

}
