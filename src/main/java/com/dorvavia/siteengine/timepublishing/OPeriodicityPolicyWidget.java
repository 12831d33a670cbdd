/*
 * Edits and shows a policy's date spans as one comma separated text expression. initSelf builds
 * the text input and a DateExpressionParser from the policy's localized date format,
 * initValueFromPolicy formats the stored spans into the input, and validateSelf parses the input
 * back into spans for the policy. The other methods use objects created in initSelf, so it must
 * run first.
 */
package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.List;

public class OPeriodicityPolicyWidget extends OFieldPolicyWidget
    implements Editor, Viewer {
    
    private OTextInput periodicityExpression;
    private List dateSpans;
    DateExpressionParser dateExpressionParser;
    private String errorMessage;

    public OPeriodicityPolicyWidget() {
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        periodicityExpression = new OTextInput();
        periodicityExpression.setSize(50);

        // The policy's format string is resolved through the message bundle, and the context
        // locale is handed to the parser with it.
        String dateFormat = LocaleUtil.format(getPeriodicity().getDateFormat(),
                oc.getMessageBundle());

        dateExpressionParser = new DateExpressionParser(dateFormat, oc.getLocale());

        addAndInitChild(oc, periodicityExpression);

        // Message reported when parsing fails, from the policy's errorMessage parameter.
        errorMessage = PolicyUtil.getParameter("errorMessage",
                "Illegal periodicity expression", getPolicy());
    }

    /**
     * With format dd/MM, spans 1 March and 5–9 March become "01/03, 05/03 - 09/03", since a span
     * whose start equals its stop is written as one date.
     */
    public void initValueFromPolicy() throws CMException {
        String dateExpression = dateExpressionParser
                .generateDateExpression(getPeriodicity().getDateSpans());
        periodicityExpression.setValue(dateExpression);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device dev = oc.getDevice();
        
        // Mode 2 is edit mode: render the input, otherwise print the value.
        if (getContentSession().getMode() == 2) {
            periodicityExpression.render(oc);
        } else {
            // Outside edit mode a null value prints nothing.
            String value = periodicityExpression.getValue();
            
            if (value != null) {
                dev.print(value);
            }
        }
    }

    private Periodicity getPeriodicity() {
        return (Periodicity) getPolicy();
    }

    @Override
    public PrepareResult validateSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(getPolicy()));

        String value = periodicityExpression.getValue();

        // A null input leaves the policy's spans untouched.
        if (value != null) {
            try {
                // All white space is removed, entries are split on commas and ranges on '-', and
                // the spans come back sorted by start date; two '-' in an entry or an unparseable
                // date throws.
                dateSpans = dateExpressionParser.parseDates(value);
            } catch (InvalidDateExpressionException e) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage(errorMessage);
            }

            if (dateSpans != null) {
                // This only changes the policy in memory; PeriodicityPolicy writes the spans to
                // content in preCommitSelf.
                getPeriodicity().setDateSpans(dateSpans);
            }
        }
        
        return prepareResult;
    }
}
