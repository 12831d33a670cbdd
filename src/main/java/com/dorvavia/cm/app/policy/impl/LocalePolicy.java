package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.util.LocaleUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Locale resource. This is just a wrapper around a well known chunk of text,
 * the 'locale', which is the default format for locales in java. <br>
 * 
 * Two methods 'setLocale' are provided, one which takes a String and one which
 * takes a java Locale object.
 * 
 * 
 * Also remember that no default value is assigned this property. So, if the
 * user wants a default value s(he) is responsible for providing one, e.g. via
 * 'getLocale(Locale)'.
 */

public class LocalePolicy extends UserDataPolicy implements
	        SystemPolicy {
   protected final static String CLASS = LocalePolicy.class.getName();
   protected final static Logger logger = Logger.getLogger(CLASS);

   /**
    * Read once in initSelf. setLocale does not update it, so getLocale keeps returning the value
    * read at init.
    */
   private Locale locale;

   @Override
   public void initSelf() {
      
      // A read or parse failure is logged and leaves locale null, so getLocale falls back to its
      // argument.
      try {
	 locale = getLocaleInternal();
      } catch (Exception e) {
	 logger.logp(Level.WARNING, CLASS, "initSelf", "Could not get locale", e);
      }
   }
   
   /**
    * Stored as text in component "locale" of group "dorvavia.Client", with no validation.
    */
   public void setLocale(String localeString) throws CMException {
      getContentUnwrapped().setComponent("dorvavia.Client", "locale", localeString);
   }
   
   public void setLocale(Locale locale) throws CMException {
      // Uses Locale.toString, for example en_US for English in the United States. A null locale
      // throws NullPointerException.
      setLocale(locale.toString());
   }
   
   public String getLocaleString() throws CMException {
      String localeString = getContentUnwrapped().getComponent("dorvavia.Client", "locale");
      return localeString;
   }
   
   /**
    * Parses the stored text on every call; returns null when nothing is stored.
    */
   public Locale getLocaleInternal() throws CMException {
      String localeString = getLocaleString();
      
      if (localeString != null) {
	 return LocaleUtil.parseLocale(localeString);
      } else {
	 return null;
      }
   }
   
   public Locale getLocale(Locale defaultLocale) {
      return locale != null ? locale : defaultLocale;
   }
}
