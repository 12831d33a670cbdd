package com.dorvavia.plugin;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.i18n.ExtendedResourceBundle;
import com.dorvavia.common.i18n.LinkedResourceBundle;

import java.util.Locale;

/**
 * The plugin manager content (p.siteengine.Plugins.d); its content list holds the installed plugins.
 */
@SuppressWarnings("serial")
public class PluginManagerPolicy extends ContentPolicy {

    /**
     * The localized strings of all listed plugins; a key found in several comes from the first.
     */
    public ExtendedResourceBundle getResourceBundle(Locale locale) throws CMException {
        LinkedResourceBundle bundle = new LinkedResourceBundle();
        ContentList plugins = getContentList();

        for (int i = 0; i < plugins.size(); i++) {
            ContentId pluginId = plugins.getEntry(i).getReferredContentId();
            Policy policy = getCMServer().getPolicy(pluginId);

            if (policy instanceof PluginPolicy) {
                bundle.addResourceBundle(((PluginPolicy) policy).getResourceBundle(locale));
            }
        }

        return bundle;
    }
}
