package com.dorvavia.siteengine.field.model;

import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A policy of this type represents a description of possible
 * values of an Integer, and has an associated model which contains
 * (one of) those value(s). The values are configured in the policy,
 * the single selected value is in the model.
 */
public class IntegerSelectPolicy extends SelectPolicy
    implements IntegerSelectable, ModelTypeDescription {

    private final static Logger logger =
        LogUtil.getLog(IntegerSelectPolicy.class);

    /**
     * Returns -1 when no value is selected or the value cannot be read. A non-numeric stored value
     * makes parseInt throw NumberFormatException.
     */
    public int getSelectedValue () {
        try {
            String value = getValue();

            if (value == null) {
                return -1;
            } else {
                return Integer.parseInt(value);
            }

        } catch (CMException cme) {
            logger.log(Level.WARNING, "Cannot select integer value from " +
                       "selector.", cme);
            return -1;
        }
    }
}
