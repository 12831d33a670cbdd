/*
 * Content holding a plugin's files and resource bundles; it narrows the inherited bundle to the
 * subtypes plugin code needs and turns checked failures into runtime exceptions.
 */
package com.dorvavia.plugin;

import com.dorvavia.cm.app.policy.ResourceBundlePolicy;
import com.dorvavia.common.i18n.ExtendedResourceBundle;
import com.dorvavia.common.i18n.PropertiesResourceBundle;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class PluginFilesPolicy extends ResourceBundlePolicy {

    /**
     * Unlike getLocalizedStrings, this accepts any ExtendedResourceBundle; a bundle of another
     * type is a runtime error rather than a null.
     */
    public ExtendedResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle bundle = super.getResourceBundle(locale);

        if (bundle instanceof ExtendedResourceBundle) {
            return (ExtendedResourceBundle) bundle;
        } else {
            throw new RuntimeException("ResourceBundlePolicy is expected to return an ExtendedResourceBundle");
        }
    }

    public Properties getLocalizedStrings(Locale locale) {
        ResourceBundle bundle = super.getResourceBundle(locale);

        if (bundle instanceof PropertiesResourceBundle) {
            return ((PropertiesResourceBundle) bundle).getProperties();
        } else {
            throw new RuntimeException("ResourceBundlePolicy is expected to return a PropertiesResourceBundle");
        }
    }

    /**
     * A missing file gives null, which PluginPolicy.getIconFileInfoForTemplate checks to fall back
     * to the default icon; any other failure is rethrown unchecked with the path in the message.
     */
    public PluginFileInfo getPluginFileInfo(String path) {
        try {
            return new PluginFileInfo(getFileInfo(path), this.getContentId());
        } catch (FileNotFoundException ignore) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Unable to get file " + path , e);
        }
    }

    /**
     * Unlike getPluginFileInfo there is no null case: a missing file is wrapped in a
     * RuntimeException too.
     */
    public InputStream getPluginFileStream(String path) {
        try {
            return this.getFileStream(path);
        } catch (Exception e) {
            throw new RuntimeException("Unable to get file " + path , e);
        }
    }
}
