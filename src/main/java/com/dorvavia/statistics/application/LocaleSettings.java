/*
 * A configuration bean for the server's language, country and time zone, held as strings that may
 * stay unset; getLocaleConfig hands them on as a LocaleConfig.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The locale and time zone of the statistics server, as a configuration bean.
 */
@PublicApi
public class LocaleSettings {
    private String language;
    private String country;
    private String timeZone;

    public LocaleSettings() {
    }

    /**
     * Copies the three strings, so setters called later on either bean do not affect the other.
     */
    public LocaleSettings(LocaleSettings org) {
        language = org.language;
        country = org.country;
        timeZone = org.timeZone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /** Unset values mean the defaults of the JVM. */
    public LocaleConfig getLocaleConfig() {
        // The values are passed as they are, and unset ones are passed as null.
        return new LocaleConfig(language, country, timeZone);
    }

    public String toString() {
        return "(language = " + language + ", country = " + country + ", timeZone = " + timeZone + ")";
    }
}
