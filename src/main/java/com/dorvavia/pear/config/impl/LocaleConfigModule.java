/*
 * Resolves country, language and time zone ID from this module's own keys and falls back to the
 * JVM defaults captured when the module was built.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

import java.util.Locale;
import java.util.TimeZone;

public class LocaleConfigModule extends AbstractModule {

	/**
	 * Both fields are snapshots of Locale.getDefault and TimeZone.getDefault taken in the
	 * constructor, so a default changed later does not affect the fallbacks.
	 */
	Locale locale;
	TimeZone timeZone;
	
	public LocaleConfigModule(ConfigRead defaultConfig) {
		super(defaultConfig);
		locale = Locale.getDefault();
		timeZone = TimeZone.getDefault();
	}

	@Override
    protected void initialize()
    {
    	setComputed("locale_country",new ComputedValue() {
			@Override
			public String getValue() {
				// A null result counts as unset; for example, with no locale_country and a default
				// locale of en_US, the value is US.
				String country = getProperty("locale_country",false);
				if (country==null) {
					country = locale.getCountry();
				}
			    return country;
			}});
    	setComputed("locale_language",new ComputedValue() {
			@Override
			public String getValue() {
				String language = getProperty("locale_language",false);
				if (language==null) {
					language = locale.getLanguage();
				}
			    return language;
			}});
    	setComputed("locale_timezone",new ComputedValue() {
			@Override
			public String getValue() {
				String timeZoneID = getProperty("locale_timezone",false);
				if (timeZoneID==null) {
					timeZoneID = timeZone.getID();
				}
			    return timeZoneID;
			}});
    }
}
