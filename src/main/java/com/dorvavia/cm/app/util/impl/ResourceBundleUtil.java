/*
 * Assembles localized GUI string bundles from content on the CM server. For one locale,
 * getResourceBundle chains up to three sources into a LinkedResourceBundle: a custom bundle from
 * extra.GuiLanguages, a plugin bundle from p.siteengine.Plugins.d and the system bundle from
 * p.GuiLanguages. The custom and plugin sources are skipped when they give null, but a system
 * bundle failure throws MissingResourceException. getAvailableResourceBundles builds a map keyed
 * by locale in which each non-default bundle is linked to the default locale's bundle, which is
 * built once and shared.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.ResourceBundlePolicy;
import com.dorvavia.cm.app.policy.impl.SystemConfigPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.i18n.ExtendedResourceBundle;
import com.dorvavia.common.i18n.LinkedResourceBundle;
import com.dorvavia.common.i18n.PropertiesResourceBundle;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.plugin.PluginManagerPolicy;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceBundleUtil
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Every given locale gets an entry. Failing to build the default locale's bundle throws. Any
     * other locale that fails gets the default locale's bundle instead. A null entry in availableLocales
     * throws NullPointerException at the equals check.
     */
    public Map<Locale, ResourceBundle> getAvailableResourceBundles(PolicyCMServer cmServer,
                                                                   Locale[] availableLocales)
    {
        // A ConcurrentHashMap rejects null values, but none arise here because getResourceBundle
        // always returns a new bundle or throws.
        Map<Locale, ResourceBundle> result = new ConcurrentHashMap<Locale, ResourceBundle>();
        Locale fallbackLocale = getDefaultLocale(cmServer);

        ExtendedResourceBundle fallbackLocaleBundle = null;
        // getDefaultLocale reports every failure as null, and so does a configuration without a
        // locale; both end up here.
        if (fallbackLocale == null)
        {
            throw new RuntimeException("No default locale found for installation!");
        }
        try
        {
            // The default bundle has to load, because every other locale's bundle is linked to it
            // and it is the substitute when one of them fails.
            fallbackLocaleBundle = getResourceBundle(cmServer, fallbackLocale);
        }
        catch (Exception e)
        {
            String message = String.format("Error while constructing resource bundle " +
                                                   "for locale '%s'", fallbackLocale);
            LOG.log(Level.WARNING, message);
            throw new RuntimeException(message, e);
        }
        // The default locale gets an entry even when it is not listed in availableLocales.
        result.put(fallbackLocale, fallbackLocaleBundle);

        for (Locale locale : availableLocales)
        {
            // Skipping the default keeps its plain bundle from being replaced by one linked to
            // itself. Example: with default en, locales [en, sv, de] and sv failing, en and sv map
            // to the default bundle and de maps to a linked de bundle. A locale listed twice is
            // rebuilt and overwritten.
            if (!locale.equals(fallbackLocale))
            {
                try
                {
                    result.put(locale, fallbackWrapMessageBundle(cmServer, locale, fallbackLocaleBundle));
                }
                catch (Exception e)
                {
                    LOG.log(Level.WARNING,
                            String.format("Could not construct resource bundle for locale '%s'", locale), e);
                    // The default-locale bundle is used instead, so lookups fall back to the
                    // default language.
                    result.put(locale, fallbackLocaleBundle);
                }
            }
        }

        return result;
    }

    /**
     * The locale's own bundle is passed first and the default bundle second.
     */
    private ExtendedResourceBundle fallbackWrapMessageBundle(PolicyCMServer cmServer,
                                                             Locale currentLocale,
                                                             ExtendedResourceBundle defaultLocaleBundle)
    {
        ExtendedResourceBundle bundle = getResourceBundle(cmServer, currentLocale);
        return new LinkedResourceBundle(bundle, defaultLocaleBundle);
    }

    /**
     * Any exception, including a failed cast to SystemConfigPolicy, is logged without its stack
     * trace and gives null.
     */
    public Locale getDefaultLocale(PolicyCMServer cmServer) {
        try {
            SystemConfigPolicy systemConfig = (SystemConfigPolicy)DorvaviaApplication.getSystemConfig(cmServer);
            return systemConfig.getLocale();
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, "Could not get default locale from the CM server.");
            return null;
        }
    }

    public ResourceBundle getDefaultResourceBundle(PolicyCMServer cmServer)
    {
        return getResourceBundle(cmServer, getDefaultLocale(cmServer));
    }
    
    public ExtendedResourceBundle getResourceBundle(PolicyCMServer cmServer, 
                                            Locale locale){
        // Sources are added in the order custom, plugins, system. The result is never null, though
        // it may hold only the system bundle.
        LinkedResourceBundle bundle = new LinkedResourceBundle();
        ExtendedResourceBundle customBundle = getCustomBundle(cmServer, locale);
        if (customBundle != null)
        {
            bundle.addResourceBundle(customBundle);
        }
        
        ExtendedResourceBundle pluginsBundle = getPluginResourceBundle(cmServer, locale);
        if (pluginsBundle != null)
        {
            bundle.addResourceBundle(pluginsBundle);
        }
        
        // Unlike the other two sources, failures here are not caught, so a
        // MissingResourceException from getSystemBundle leaves this method.
        ExtendedResourceBundle systemBundle = getSystemBundle(cmServer, locale);
        if (systemBundle != null)
        {
            bundle.addResourceBundle(systemBundle);
        }
        
        return bundle;
    }

    ExtendedResourceBundle getSystemBundle(PolicyCMServer cmServer, Locale locale)
    {
        // Both catches turn checked CM exceptions into the unchecked MissingResourceException.
        try
        {
            ResourceBundlePolicy resourceBundlePolicy = (ResourceBundlePolicy)
                    cmServer.getPolicy(new ExternalContentId("p.GuiLanguages"));

            return (ExtendedResourceBundle) resourceBundlePolicy.getResourceBundle(locale);
        }
        catch (ContentOperationFailedException ignore)
        {
            throw new MissingResourceException("p.GuiLanguages does not exist.", null, null);
        }
        catch (CMException cme)
        {
            throw new MissingResourceException(
                    "Unable to initialize localizedstrings from content p.GuiLanguages",
                    null, null);
        }
    }

    ExtendedResourceBundle getCustomBundle(PolicyCMServer cmServer, Locale locale)
    {
        // Missing extra.GuiLanguages content is logged only at CONFIG, and other CM errors as
        // warnings. Both cases return null, so the custom bundle is skipped.
        try
        {
            ResourceBundlePolicy resourceBundlePolicy = (ResourceBundlePolicy)
                    cmServer.getPolicy(new ExternalContentId("extra.GuiLanguages"));

            return (ExtendedResourceBundle) resourceBundlePolicy.getResourceBundle(locale);
        }
        catch (ContentOperationFailedException ignore)
        {
            LOG.log(Level.CONFIG, "No custom resource bundle " +
                    "'extra_localizedstrings' found for locale " + locale);
        }
        catch (CMException cme)
        {
            LOG.log(Level.WARNING,
                    "Unable to initialize localized " +
                    "strings for 'extra_localizedstrings'", cme);
        }

        return null;
    }

    ExtendedResourceBundle getPluginResourceBundle(PolicyCMServer cmServer, Locale locale)
    {
        // A ContentOperationFailedException is dropped without logging. Like any other
        // CMException, it gives null, so no plugin strings are added.
        try
        {
            PluginManagerPolicy pluginManager =
                (PluginManagerPolicy) cmServer.getPolicy(new ExternalContentId("p.siteengine.Plugins.d"));

            return pluginManager.getResourceBundle(locale);
        }
        catch (ContentOperationFailedException ignore)
        {
        }
        catch (CMException cme)
        {
            LOG.log(Level.WARNING, "Unable to initialize " +
                    "localized strings for plugins", cme);
        }
        return null;
    }

}
