/*
 * Editor for poll results that shows, for each answer option, a label, an editable vote count, the
 * raw count and a percentage bar. initSelf loads the result values for the parent article's poll
 * once and builds one text field per value. initValueFromPolicy fills each field with the shown
 * count. storeSelf turns each changed count into a new result offset on the matching answer
 * option. The values and voteCountFields arrays are index-aligned and fixed at init time, so every
 * later method relies on initSelf having run.
 */
package com.dorvavia.poll.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.poll.policy.AnswerOptionPolicy;
import com.dorvavia.poll.policy.PollResultPolicy;
import com.dorvavia.poll.policy.QuestionPolicy;
import com.dorvavia.poll.policy.SinglePollArticlePolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OPollResultPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {

    /**
     * Snapshot of the results taken in initSelf. It becomes an empty array when the lookup returns
     * null, so the loops elsewhere then do nothing.
     */
    private QuestionPolicy.Value[] values;

    /**
     * One input per entry of values, at the same index.
     */
    private OTextInput[] voteCountFields;

    /**
     * Display width of every vote count field, taken from this widget's PollResultPolicy.
     */
    private int voteCountFieldSize;

    protected static final String CLASS = OPollResultPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public void initSelf(OrchidContext oc) throws OrchidException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "initSelf");
        }

        try {
            // The parent widget's policy is cast to SinglePollArticlePolicy; the question and poll
            // id both come from it.
            SinglePollArticlePolicy parentPolicy = (SinglePollArticlePolicy) getParentPolicyWidget().getPolicy();
            QuestionPolicy qPolicy = parentPolicy.getQuestion();

            values = qPolicy.getResults(parentPolicy.getSinglePoll().getPollId());

            if (values == null) {
                logger.warning("initSelf failed to get values for poll " + parentPolicy.getSinglePoll().getPollId());
                values = new QuestionPolicy.Value[0];
            }

            voteCountFieldSize = ((PollResultPolicy) getPolicy()).getSize();

            voteCountFields = new OTextInput[values.length];

            for (int i = 0; i < values.length; i++) {
                OTextInput voteCountField = new OTextInput();
                voteCountField.setSize(voteCountFieldSize);
                addAndInitChild(oc, voteCountField);
                voteCountFields[i] = voteCountField;
            }
        } catch (CMException ex) {
            // A CMException from the policy lookups is rethrown as OrchidException, and on that
            // path the exiting trace below is not logged.
            throw new OrchidException("Failed to initialize option values", ex);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "initSelf");
        }
    }

    public void initValueFromPolicy() throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "initValueFromPolicy");
        }

        for (int i = 0; i < values.length; i++) {
            long val = values[i].getValue();
            voteCountFields[i].setValue(val + "");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "initValueFromPolicy");
        }
    }

    public void storeSelf() throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "storeSelf");
        }

        QuestionPolicy qPolicy = ((SinglePollArticlePolicy) getParentPolicyWidget().getPolicy()).getQuestion();

        for (int i = 0; i < values.length; i++) {
            long newOffset;
            long voteCount = 0;

            try {
                // Empty or non-numeric text aborts the whole store with CMException, but offsets
                // already written for earlier indices stay written.
                voteCount = Long.parseLong(voteCountFields[i].getValue());
            } catch (NumberFormatException ex) {
                throw new CMException("Vote count fields may only contain integer numbers. \""
                        + voteCountFields[i].getValue() + "\" is not a valid value.");
            }

            if (voteCount != values[i].getValue()) {
                // For example, shown count 10, offset 3 and entered count 15 give 3 + (15 - 10) =
                // 8, so the offset shifts by the same amount the user changed the count. Unchanged
                // counts write nothing.
                newOffset = values[i].getOffset() + (voteCount - values[i].getValue());
                // Finds the answer option by the value's id and stores the new offset as decimal
                // text.
                AnswerOptionPolicy optionPolicy = qPolicy.getOptionPolicyById(values[i].getId());
                optionPolicy.setResultOffset(newOffset + "");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "storeSelf");
        }
    }
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "localRender");
        }

        Device device = oc.getDevice();
        // The bar image path is built from the context's image directory, so it follows wherever
        // that directory is served.
        String barImg = oc.getPathHandler().getImageDirPath() + "/poll_vline.gif";

        device.print( "<div>");

        device.print("<table class=\"pollResult\">");

        for (int i = 0; i < values.length; i++) {
            QuestionPolicy.Value val = values[i];
            device.print("<tr>");
            device.print("<td>");
            device.print(val.getLabel());
            device.print("</td>");
            device.print("<td>");

            // Mode 1: vote counts are shown read-only
            if (getContentSession().getMode() == 1) {
                // Nothing here re-enables the field, so once disabled in mode 1 it stays disabled
                // for later renders.
                voteCountFields[i].setEnabled(false);
            }

            voteCountFields[i].render(oc);
            device.print("</td>");
            device.print("<td>");

            // The raw value is printed in parentheses beside the editable count.
            device.print("(" + val.getRawValue() + ")");

            device.print("</td>");
            device.print("<td>");

            // The bar width is the percentage plus 2, so 40% gives width 42 and a 0% option still
            // shows a 2-pixel bar.
            device.print("<img class=\"pollResultBarImg\" src=\"" + barImg + "\" width=\"" + (val.getPercentageAsInt() + 2)
                    + "\" alt=\"\" />" + val.getPercentageAsInt() + "%");

            device.print("</td>");

            device.print("</tr>");
        }

        device.print("</table>");

        device.print("<p class=\"pollResultFineprint\">");
        // The fine print text comes from the localized key, not from this class.
        device.printLocalized("cm.poll.description");
        device.print("</p>");

        device.print("</div>");

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS, "localRender");
        }
    }

}
