/*
 * Renders a language selector and stores a change as soon as the user makes it. The options are an
 * empty "none" entry followed by every localization variant of the "language" type. Changing the
 * select writes "changed" into a hidden field and submits the form. postDecode sees that flag,
 * stores the language through the LocalizationSettingsPolicy and queues a one-time script that
 * resubmits the form of the top window's work frame. The flag is cleared after every decode, and
 * both initValueFromPolicy and storeSelf do nothing when the policy is not a
 * LocalizationSettingsPolicy.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.LocalizationSettingsPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

public class OLocalizationSettingsPolicyWidget extends
        OFieldPolicyWidget implements Viewer, Editor {
    private OSelect languageSelect;
    private OJavaScript reloadWorkScript;
    private OHidden changeFlag;

    public void initSelf(OrchidContext oc) throws OrchidException {
        // Any failure while building the children or reading the variants is logged and swallowed,
        // so initialization does not fail but the widget may hold only some of its children or
        // options.
        try {
            changeFlag = new OHidden();
            addAndInitChild(oc, changeFlag);

            languageSelect = new OSelect();
            addAndInitChild(oc, languageSelect);
            // The client-side script first sets the hidden field to "changed" and then submits, so
            // postDecode can tell a language change apart from any other submit.
            languageSelect.setOnChange("" + changeFlag.getJSValue() + "=\"changed\"; sendForm();");
            languageSelect.setTitle(LocaleUtil.format("cm.label.localization.currentLanguage.title", oc.getMessageBundle()));

            reloadWorkScript = new OJavaScript();
            addAndInitChild(oc, reloadWorkScript);

            LocalizationType languageType = LocalizationEngine.getLocalizationType("language");

            Iterator variantIter = LocalizationUtil.findLocalizationVariants(languageType, getContentSession().getPolicyCMServer());

            // The first option has an empty value, so choosing it passes an empty string to
            // setLanguage.
            languageSelect.addOption(LocaleUtil.format("cm.label.None", oc.getMessageBundle()), "");

            while (variantIter.hasNext()) {
                LocalizationVariant variant = (LocalizationVariant) variantIter.next();
                // The label is the variant name and the value is the variant id; the id is what
                // storeSelf stores and what initValueFromPolicy selects.
                languageSelect.addOption(variant.getVariantName(), variant.getVariantId());
            }
        } catch (Exception ex) {
            logger.logp(Level.WARNING, CLASS, "processEvent", "Exception when initializing", ex);
        }
    }

    public void postDecode(OrchidContext oc) throws OrchidException {
        // The constant is compared first, so an unset (null) flag value counts as no change.
        if ("changed".equals(changeFlag.getValue())) {
            try {
                storeSelf();
                // The reload is queued only after a successful store; on a CMException the error
                // is logged and no reload runs.
                reloadWorkScript.addRunOnceScript("top.work.sendForm()");
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "postDecode",
                        "Exception when storing localization settings", e);
            }
        }

        // The flag is cleared whether or not it was set, so it applies only to the request it
        // arrived with.
        changeFlag.setValue(null);
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();

        // Output order is the localized label, three non-breaking spaces, then the select, the
        // hidden flag and the reload script, each rendered explicitly here.
        device.printLocalized("cm.label.localization.currentLanguage");
        device.print("&nbsp;&nbsp;&nbsp;");
        languageSelect.render(oc);
        changeFlag.render(oc);
        reloadWorkScript.render(oc);
    }

    private LocalizationSettingsPolicy getLocalizationSettingsPolicy() {
        try {
            return (LocalizationSettingsPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getLocalizationSettingsPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName()
                    + " expected " + LocalizationSettingsPolicy.class.getName(), cce);

            return null;
        }
    }

    public void initValueFromPolicy() throws CMException {
        LocalizationSettingsPolicy policy = getLocalizationSettingsPolicy();

        if (policy != null) {
            // The policy is initialized before its language is read.
            policy.initSelf();
            languageSelect.setSelectedValue(policy.getLanguage());
        }
    }

    public void storeSelf() throws CMException {
        LocalizationSettingsPolicy policy = getLocalizationSettingsPolicy();

        if (policy != null) {
            policy.setLanguage(languageSelect.getSelectedValue());
            // setLanguage only changes the policy's value; the following storeSelf call writes it.
            policy.storeSelf();
        }
    }
}
