/*
 * Base for policy widgets that edit one string value. Subclasses supply the entered value through
 * getValue, and storeSelf writes it to the policy viewed as SingleValued. The two typed accessors
 * cast the widget's policy and, when the cast fails, log a warning and return null instead of
 * throwing.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class OSingleValuePolicyWidget extends OSimplePolicyWidget {
    @SuppressWarnings("hiding")
    protected static final String CLASS = OSingleValuePolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    public abstract String getValue();

    protected SingleValuePolicy getSingleValuePolicy() {
        try {
            return (SingleValuePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getSingleValuePolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                    " expected " + SingleValuePolicy.class.getName(), cce);

            return null;
        }
    }

    protected SingleValued getSingleValued() {
        try {
            return (SingleValued) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getSingleValuePolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                    " expected " + SingleValued.class.getName(), cce);

            return null;
        }
    }

    /**
     * The fallback passed for the "default" parameter is the empty string.
     */
    protected String getDefaultValue() {
        return PolicyUtil.getParameter("default", "", getPolicy());
    }

    public void storeSelf() throws CMException {
        String value = getValue();
        // An empty value is stored as null rather than as an empty string, so "" becomes null
        // while "abc" is stored unchanged; a null from getValue passes through as null.
        if (value != null && value.length() == 0) {
            value = null;
        }
        getSingleValued().setValue(value);
    }

}
