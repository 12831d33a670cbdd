package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Functions for working with Locales. Mainly formatting of strings.
 * The most sophisticated method is the format.
 *

 */
@PublicApi
public class LocaleUtil
{
    /**
     * Return the localised version of a key String.
     * @param key_ The key String to find in the ResourceBundle
     * @param args_ Used in the Java MessageFormat object
     * @param locale_ Used in the Java MessageFormat object
     * @param messageBundle_ The java ResourceBundle object that holds the messages
     * for the specified locale.
     */
    public static String format(String key_,
                                Object[] args_, 
                                Locale locale_, 
                                ResourceBundle messageBundle_)
    {        
        // Without a bundle, the key is returned unchanged as the text.
        if (messageBundle_ == null) {
            return key_;
        } else {
            String pattern_ = "";
            
            // Any lookup failure falls back to the key. This covers a missing key, a null key, and
            // a non-string value.
            try {
                pattern_ = messageBundle_.getString(key_);
            } catch (Exception e_) {
                return key_;
            }
            
            // Without args or locale, the raw pattern is returned, so placeholders such as {0} and
            // quote escapes stay unprocessed.
            if (args_ == null || locale_ == null)  {
                return pattern_;
            } else {
                // The args fill numbered placeholders. For example, the pattern "{0} items" with
                // args {3} gives "3 items".
                MessageFormat mf_ = new MessageFormat(pattern_);
                mf_.setLocale(locale_);
                return mf_.format(args_);
            }
        }
    }
    /**
     * Return the localised version of a key String.
     * Used with no ObjectArray and without a locale.
     * @param key_ The key String to find in the ResourceBundle
     * @param messageBundle_ The java ResourceBundle object that holds the messages
     * for the specified locale
     */
    public static String format(String key_, ResourceBundle messageBundle_)
    {        
        // A null key or bundle returns the key itself, which may be null.
        if (key_ != null && messageBundle_ != null) {
            try {
                return messageBundle_.getString(key_);
            } catch (Exception e) {
                return key_;
            }
        } else {
            return key_;
        }
    }

    /**
     * Parses a String to a java locale
     */
    public static Locale parseLocale(String localeString_)
    {
        // A null string gives null. A string with no tokens, such as "" or "_", also gives null.
        if (localeString_==null) {
            return null;
        }
        String language=null, country=null, variant=null;

        // The tokenizer skips empty tokens. So "en__X" gives language "en" and country "X", not a
        // variant. Tokens after the third are ignored.
        StringTokenizer st2 = new StringTokenizer(localeString_,"_");
        if (st2.hasMoreTokens()) {
            language=st2.nextToken();
            if (st2.hasMoreTokens()) {
                country=st2.nextToken();
                if (st2.hasMoreTokens()) {
                    variant=st2.nextToken();
                }
            }
        }
        if (language!=null && country!=null && variant!=null) {
            return new Locale(language,country,variant);
        }
        else if (language!=null && country!=null) {
            return new Locale(language,country);
        }
        else if (language!=null) {
            return new Locale(language);
        }
        return null;
    }

    /**
     * Return the localised version of a key String.
     * @param key_ The key String to find in the ResourceBundle
     * @param args_ Used in the Java MessageFormat object
     * @param locale_ Used in the Java MessageFormat object
     * @param bundleBaseName_ The java ResourceBundle object that holds the messages
     */

    public static String format(String key_,
                                Object[] args_,
                                Locale locale_,
                                String bundleBaseName_)
    {
        // ResourceBundle.getBundle throws when no bundle is found. Unlike a missing key, that
        // failure is not caught here.
        ResourceBundle messageBundle_ = ResourceBundle.getBundle(bundleBaseName_, locale_);
        return format(key_,args_, locale_, messageBundle_);
    }

    /**
     * Return the localised version of a key String.
     * Used with no ObjectArray.
     * @param key_ The key String to find in the ResourceBundle
     * @param locale_ Used with the java ResourceBundle object
     * @param bundleBaseName_ The java ResourceBundle object that holds the messages
     * for the specified locale_
     */
    public static String format(String key_,Locale locale_, String bundleBaseName_) {
        // A missing bundle throws here. It is not turned into the key as a fallback.
        ResourceBundle messageBundle_ = ResourceBundle.getBundle(bundleBaseName_,locale_);
        return format(key_, messageBundle_);
    }
}
