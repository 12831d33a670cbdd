/*
 * Lets a user pick one of the system configuration's available locales and keeps the choice in a
 * LocalePolicy. initSelf builds and fills the select and records the system locale as a fallback.
 * initValueFromPolicy then shows the policy's locale, or that fallback, and storeSelf writes the
 * selected Locale object back. initSelf must run before the other two, because both use the select
 * and the default it sets.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.LocalePolicy;
import com.dorvavia.cm.app.policy.impl.SystemConfigPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.util.LocaleUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLocaleSelectPolicyWidget extends OFieldPolicyWidget implements
        Editor, Viewer {
    protected static final String CLASS = OLocaleSelectPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private OSelect localeSelect;

    private Locale defaultLocale;
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        localeSelect = new OSelect();
        addAndInitChild(oc, localeSelect);

        SystemConfigPolicy systemConfig = (SystemConfigPolicy) DorvaviaApplication.getSystemConfig(oc);
        
        populateLocaleSelect(systemConfig, oc);

        // The system locale is kept as the fallback handed to LocalePolicy.getLocale in
        // initValueFromPolicy.
        defaultLocale = systemConfig.getLocale();

        // In content-session mode 1 the select is disabled, so the current locale is shown but
        // cannot be changed.
        if (getContentSession().getMode() == 1) {
            localeSelect.setEnabled(false);
        }
    }

    private void populateLocaleSelect(SystemConfigPolicy systemConfig, OrchidContext oc) {
        Locale[] locales = systemConfig.getAvailableLocales();
        
        for (int i = 0; i < locales.length; i++) {
            Locale locale = locales[i];
            
            // The message key is built from the locale's string form; for example, locale fr_FR
            // gives key cm.label.locale.fr_FR.
            String localeLabel = LocaleUtil.format("cm.label.locale." + locale.toString(), oc.getMessageBundle());
     
            // The option value is the same string that initValueFromPolicy matches, and the Locale
            // itself is attached as the option's object, which storeSelf reads back.
            localeSelect.addOption(localeLabel, locale.toString(), locale);
        }
    }

    /**
     * Logs a warning and returns null when the widget's policy is not a LocalePolicy.
     */
    protected LocalePolicy getLocalePolicy() {
        try {
        return (LocalePolicy) getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getLocalePolicy", "Wrong policy class, got " +
                    getPolicy().getClass().getName() + " expected " + LocalePolicy.class.getName(), cce);
            return null;
        }
    }
    
    public void initValueFromPolicy() throws CMException {
        Locale currentLocale = getLocalePolicy().getLocale(defaultLocale);
        // Selection is matched by Locale.toString, the same form used for option values in
        // populateLocaleSelect.
        localeSelect.setValue(currentLocale.toString());
    }

    public void storeSelf() throws CMException {
        // Casts the Locale object attached to each option in populateLocaleSelect.
        getLocalePolicy().setLocale((Locale) localeSelect.getSelectedObjectValue());
    }
}
