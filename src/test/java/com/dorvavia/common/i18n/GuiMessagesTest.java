/*
 * Tests the message lookup used by GUI texts. A child PropertiesResourceBundle overrides its
 * parent's keys and inherits the rest, and a LinkedResourceBundle prefers its first bundle and
 * merges both key sets. LocaleUtil.format returns a missing key unchanged and fills arguments only
 * when given them. ResourceBundleUtil uses the default locale's bundle for a locale whose own
 * bundle throws.
 */
package com.dorvavia.common.i18n;

import com.dorvavia.cm.app.util.impl.ResourceBundleUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.util.LocaleUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * The message lookup that every text of the GUI goes through (cm/app/util/impl ResourceBundleUtil over
 * p.GuiLanguages): a more specific locale's strings override their parent's (ResourceBundlePolicy chains
 * localizedstrings.properties and its locale files), the custom bundle overrides the system one, and
 * LocaleUtil.format shows a missing key as the key itself and fills a message's arguments.
 */
public class GuiMessagesTest extends TestCase
{
    public void testLocalesOverrideTheirParentsAndCustomStringsTheSystemOnes() throws Exception
    {
        PropertiesResourceBundle root = bundle(null, "cm.action.Edit", "Edit", "cm.action.View", "View");
        // Overrides only cm.action.Edit; cm.action.View comes from root.
        PropertiesResourceBundle swedish = bundle(root, "cm.action.Edit", "Redigera");
        assertEquals("Redigera", swedish.getString("cm.action.Edit"));
        assertEquals("View", swedish.getString("cm.action.View"));

        // The first bundle (custom) wins over the second (system) where both have a key; keys only
        // in the second remain reachable.
        LinkedResourceBundle linked = new LinkedResourceBundle(bundle(null, "cm.action.View", "Look"), swedish);
        assertEquals("Look", linked.getString("cm.action.View"));
        assertEquals("Redigera", linked.getString("cm.action.Edit"));
        assertTrue(linked.keySet().contains("cm.action.Edit") && linked.keySet().contains("cm.action.View"));
    }

    public void testFormatShowsAMissingKeyAndFillsArguments() throws Exception
    {
        ResourceBundle messages = bundle(null, "cm.msg.ContentLockedByOtherUser", "Locked by {0}");
        assertEquals("cm.msg.Missing", LocaleUtil.format("cm.msg.Missing", messages));
        // Even with no bundle at all the key itself is returned.
        assertEquals("cm.msg.Missing", LocaleUtil.format("cm.msg.Missing", (ResourceBundle) null));
        // Without arguments the {0} placeholder is left as is.
        assertEquals("Locked by {0}", LocaleUtil.format("cm.msg.ContentLockedByOtherUser", messages));
        assertEquals("Locked by sysadmin", LocaleUtil.format("cm.msg.ContentLockedByOtherUser",
            new Object[] { "sysadmin" }, Locale.ENGLISH, messages));
    }

    public void testALocaleWhoseBundleFailsFallsBackToTheDefaultLanguage() throws Exception
    {
        // Only English has a bundle here; any other locale throws MissingResourceException.
        ResourceBundleUtil util = new ResourceBundleUtil() {
            @Override
            public Locale getDefaultLocale(PolicyCMServer cmServer)
            {
                return Locale.ENGLISH;
            }

            @Override
            public ExtendedResourceBundle getResourceBundle(PolicyCMServer cmServer, Locale locale)
            {
                if (!Locale.ENGLISH.equals(locale)) {
                    throw new MissingResourceException("no language content", getClass().getName(), "");
                }
                return bundle(null, "cm.action.Edit", "Edit");
            }
        };
        Locale swedish = new Locale("sv");
        // Swedish must still map to a bundle, the English one, since English is the default
        // locale.
        ResourceBundle messages = util.getAvailableResourceBundles(null, new Locale[] { Locale.ENGLISH, swedish }).get(swedish);
        assertEquals("Edit", messages.getString("cm.action.Edit"));
    }

    private static PropertiesResourceBundle bundle(PropertiesResourceBundle parent, String... keyValues)
    {
        Properties properties = new Properties();
        // Reads alternating key and value arguments; an odd count makes keyValues[i + 1] go past
        // the end.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new PropertiesResourceBundle(properties, parent);
    }
}
