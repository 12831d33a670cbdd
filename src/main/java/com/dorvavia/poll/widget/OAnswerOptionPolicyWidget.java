/*
 * Editor widget for a poll answer option. Besides the child widgets the superclass handles, it
 * carries the option's key and result offset through two hidden form fields, so both survive an
 * edit round-trip. initSelf creates the hidden fields. initValueFromPolicy lets the superclass
 * fill its children and then copies the policy's key and offset into the hidden fields. storeSelf
 * writes them back and then checks that the child named ".../weight" holds an integer. The hidden
 * fields must exist before the other two methods run, because both use them directly.
 */
package com.dorvavia.poll.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.OTextInputPolicyWidget;
import com.dorvavia.cm.app.widget.OTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.poll.policy.AnswerOptionPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OAnswerOptionPolicyWidget extends OTopPolicyWidget implements Editor {
    protected static final String CLASS = OAnswerOptionPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    private static final long serialVersionUID = -123454335434274454L;

    /**
     * Holds the option's key as text; null until createAndInitHiddenFields has run.
     */
    protected OHidden hiddenKey;
    /**
     * Holds the option's result offset as text, the same policy value that OPollResultPolicyWidget
     * rewrites when a vote count is edited.
     */
    protected OHidden hiddenOffset;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "initSelf", new Object[] {oc});
        }

        try {
            createAndInitHiddenFields(oc);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "initSelf");
            }
        }
    }

    protected void createAndInitHiddenFields(OrchidContext oc) throws OrchidException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "createAndInitHiddenFields", new Object[] {oc});
        }

        try {
            hiddenKey = new OHidden();
            addAndInitChild(oc, hiddenKey);

            hiddenOffset = new OHidden();
            addAndInitChild(oc, hiddenOffset);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "createAndInitHiddenFields");
            }
        }
    }

    @Override
    public void initValueFromPolicy() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "initValueFromPolicy");
        }

        try {
            // Call super.initValueFromPolicy() so that the
            // weight widget will be initialized.
            super.initValueFromPolicy();

            // A CMException from either getter is logged as a warning and not rethrown, so the
            // editor still opens and the hidden field keeps its earlier text.
            String key = getThisPolicy().getKey();
            hiddenKey.setText(key);

            String offset = getThisPolicy().getResultOffset();
            hiddenOffset.setText(offset);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Could not get saved values", e);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "initValueFromPolicy");
            }
        }
    }

    @Override
    public void storeSelf() throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "storeSelf");
        }

        try {
            // Call super.storeSelf() so that the 
            // weight widget will be stored.
            super.storeSelf();

            // Save any data in the hidden fields
            getThisPolicy().setKey(hiddenKey.getText());
            getThisPolicy().setResultOffset(hiddenOffset.getText());

            // The weight is checked only after the superclass, key and offset have been stored, so
            // a bad weight raises CMException after those writes. The parsed number itself is
            // discarded, and a missing weight child skips the check.
            try {
                OTextInputPolicyWidget weightWidget = getWeightPolicyWidget();

                if (weightWidget != null) {
                    // For example "12" passes, while "1.5", "" or a value outside int range throws
                    // NumberFormatException, which becomes the CMException below.
                    Integer.parseInt(weightWidget.getValue());
                }
            } catch (NumberFormatException ex) {
                throw new CMException("Weight fields must contain integer numbers.");
            }
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "storeSelf");
            }
        }
    }

    /**
     * Scans the child policy widgets in iterator order and returns the first one that is a text
     * input and whose name ends with "/weight". Returns null when none matches.
     */
    protected OTextInputPolicyWidget getWeightPolicyWidget() {
        Iterator iter = getChildPolicyWidgets();

        while (iter.hasNext()) {
            OAbstractPolicyWidget widget = (OAbstractPolicyWidget) iter.next();

            if (widget.getName().endsWith("/weight") && widget instanceof OTextInputPolicyWidget) {
                return (OTextInputPolicyWidget) widget;
            }
        }

        return null;
    }

    /**
     * Casts the bound policy, so this widget works only on an AnswerOptionPolicy; any other type
     * throws ClassCastException.
     */
    protected AnswerOptionPolicy getThisPolicy() {
        return (AnswerOptionPolicy) getPolicy();
    }

}
