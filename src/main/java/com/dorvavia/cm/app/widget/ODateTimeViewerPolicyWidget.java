/*
 * Shows a DateTimePolicy as read-only text built once in initSelf. When the policy has a value,
 * its user format string goes to a DateFormatFactory backed by the session's CM server, and the
 * returned format renders the policy's date. Otherwise the text is the localized
 * "cm.datetime.notime" message. getChildWidget exposes the text output as the widget's single
 * child.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.DateTimePolicy;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget for displaying dorvavia orchid date time policies.
 */
@PublicApi
public class ODateTimeViewerPolicyWidget
        extends OSimplePolicyWidget implements Viewer
{
    protected final static String CLASS = ODateTimeViewerPolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private OTextOutput textDateTime;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        textDateTime = new OTextOutput();
        addAndInitChild(oc, textDateTime);
        String dateStr;
        DateTimePolicy dateTimePolicy = getDateTimePolicy();
        // A policy of the wrong class arrives here as null and is shown like an unset value, with
        // the no-time message.
        if (dateTimePolicy != null && dateTimePolicy.hasValueSet())
        {
            String userDateFormat = dateTimePolicy.getUserFormat();

            DateFormatFactory dateFormatFactory = new DateFormatFactory(
                    getContentSession().getPolicyCMServer());
            // The format is resolved per call from the user format and the context, so the output
            // follows the context's settings at init time.
            ThreadLocalDateFormat dateFormat = dateFormatFactory.getDateFormat(userDateFormat, oc);
            dateStr = dateFormat.format(dateTimePolicy.getDate());
            textDateTime.setText(dateStr);
        }
        else
        {
            textDateTime.setText(LocaleUtil.format("cm.datetime.notime", oc.getMessageBundle()));
        }
    }

    protected DateTimePolicy getDateTimePolicy() {
        try {
            return (DateTimePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getDateTimePolicy",
                    "Wrong policy class, got " +
                    getPolicy().getClass().getName() + " expected " +
                    DateTimePolicy.class.getName(),
                    cce);
            return null;
        }
    }

    @Override
    public OWidget getChildWidget() {
        return textDateTime;
    }
}
