/*
 * Turns optional language, country and time-zone id strings into a Locale, TimeZone and Calendar,
 * using the JVM default for whatever is unset.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@PublicApi
public class LocaleConfig {

    String localeLanguage;

    String localeCountry;

    String timeZoneId;
    
    public LocaleConfig() {
    }
    
    public LocaleConfig(String language, String country, String timeZone)
    {
        localeLanguage = language;
        localeCountry = country;
        timeZoneId = timeZone;
    }

    public void setLanguage(String language) {
        localeLanguage = language;
    }

    public void setCountry(String country) {
        localeCountry = country;
    }

    public void setTimeZone(String timeZone) {
        timeZoneId = timeZone;
    }

    public Locale getLocale() {
        Locale locale = null;
        // A country counts only together with a language: "de" with "AT" gives de_AT, while a
        // country without a language yields the default locale.
        if (localeLanguage != null) {
            if (localeCountry != null) {
                locale = new Locale(localeLanguage, localeCountry);
            } else {
                locale = new Locale(localeLanguage);
            }
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    public TimeZone getTimeZone() {
        TimeZone timeZone = null;
        if (timeZoneId != null) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognize, so a
            // misspelt id gives GMT rather than an error.
            timeZone = TimeZone.getTimeZone(timeZoneId);
        } else {
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

    
    public Calendar getCalendar() {
        Locale locale = getLocale();
        TimeZone timeZone = getTimeZone();
        // Each call returns a new Calendar set to the current time in that zone and locale.
        return Calendar.getInstance(timeZone, locale);
    }

    @Override
    public String toString() {
        return "LocaleConfig{" +
            "localeLanguage='" + localeLanguage + '\'' +
            ", localeCountry='" + localeCountry + '\'' +
            ", timeZoneId='" + timeZoneId + '\'' +
            '}';
    }
}
