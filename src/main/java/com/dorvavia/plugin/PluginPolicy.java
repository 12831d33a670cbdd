/*
 * Plugin definition content whose files, icons and localized strings live in a separate content
 * reached through its "files" reference in the "plugin" group. Each file or bundle request
 * resolves that reference afresh through the CM server and delegates to the resulting
 * PluginFilesPolicy, so a missing or broken reference surfaces as a RuntimeException on every
 * call. Templates point to their plugin through the "plugindef" reference, which
 * getReferredPluginPolicy follows.
 */
package com.dorvavia.plugin;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.i18n.ExtendedResourceBundle;
import com.dorvavia.common.logging.LogUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class PluginPolicy extends ContentPolicy {
    @SuppressWarnings("unused")
    private static final Logger LOG = LogUtil.getLog();
    public static final String PLUGIN_GROUP_NAME = "plugin";
    public static final String PLUGIN_DEFINITION_REF_NAME = "plugindef";
    public static final String PLUGIN_FILES_REF_NAME = "files";
    public static final String ICON_SUFFIX = ".png";
    public static final String DEFAULT_ICON_FILE = "icon.png";

    public ExtendedResourceBundle getResourceBundle(Locale locale) {
        return this.getFilesContent().getResourceBundle(locale);
    }

    public Properties getLocalizedStrings(Locale locale) {
        return this.getFilesContent().getLocalizedStrings(locale);
    }

    public PluginFileInfo getIconFileInfo() {
        return this.getPluginFileInfo(DEFAULT_ICON_FILE);
    }

    /**
     * For template "article" this looks for "article.png" and, if that is absent, "icon.png"; the
     * result is null when neither file exists.
     */
    public PluginFileInfo getIconFileInfoForTemplate(String name) {
        PluginFileInfo icon = this.getPluginFileInfo(name + ICON_SUFFIX);

        if (icon == null) {
            icon = this.getIconFileInfo();
        }

        return icon;
    }

    public PluginFileInfo getPluginFileInfo(String path) {
        return this.getFilesContent().getPluginFileInfo(path);
    }

    public InputStream getPluginFileStream(String path) {
        return this.getFilesContent().getPluginFileStream(path);
    }

    /**
     * Returns null when the template has no plugin definition reference; a referenced content
     * whose policy is not a PluginPolicy fails with ClassCastException.
     */
    public static PluginPolicy getReferredPluginPolicy(ContentRead template, PolicyCMServer cmServer) throws CMException {
        ContentId pluginReference = template.getContentReference(
                PLUGIN_GROUP_NAME, PLUGIN_DEFINITION_REF_NAME);

        if (pluginReference != null) {
            return (PluginPolicy) cmServer.getPolicy(pluginReference);
        } else {
            return null;
        }
    }

    /**
     * A missing reference is raised as a CMException and caught by the same handler as lookup
     * failures, so callers always see a RuntimeException carrying this content's id.
     */
    private PluginFilesPolicy getFilesContent() {
        try {
            ContentId filesRef = this.getContentReference(PLUGIN_GROUP_NAME, PLUGIN_FILES_REF_NAME);
            if (filesRef == null) {
                throw new CMException("Plugin " + this.getName() + " missing files reference.");
            }
            return (PluginFilesPolicy) this.getCMServer().getPolicy(filesRef);
        } catch (CMException cme) {
            throw new RuntimeException("Unable to lookup files content for plugin" + this.getContentId(), cme);
        }
    }
}
