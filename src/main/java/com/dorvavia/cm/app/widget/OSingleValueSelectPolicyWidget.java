package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

/**
 * Edits a string value select box. Parameters:
 * 
 * <pre>
 * &lt;input name=&quot;uiWidget&quot; type=&quot;string&quot;
 *        value=&quot;com.dorvavia.cm.app.widget.OSingleValueSelectPolicyWidget&quot;/&gt;
 * &lt;input name=&quot;accessKey&quot; type=&quot;char&quot; value=&quot;P&quot;/&gt;
 * &lt;input name=&quot;tabIndex&quot; type=&quot;int&quot; value=&quot;1&quot;/&gt;
 * &lt;input name=&quot;selected&quot; type=&quot;int&quot; value=&quot;1&quot;/&gt;        &lt;!-- Default selected select box index --&gt;
 * &lt;input name=&quot;hasNoneOption&quot; type=&quot;boolean&quot; value=&quot;true&quot;/&gt;
 * &lt;input name=&quot;noneLabel&quot; type=&quot;string&quot; value=&quot;None&quot;/&gt;
 * &lt;input name=&quot;noneValue&quot; type=&quot;string&quot; value=&quot;none&quot;/&gt;
 * &lt;input name=&quot;label_0&quot; type=&quot;string&quot; value=&quot;Option 1&quot;/&gt;
 * &lt;input name=&quot;value_0&quot; type=&quot;string&quot; value=&quot;option1&quot;/&gt;
 * &lt;input name=&quot;label_1&quot; type=&quot;string&quot; value=&quot;Option 2&quot;/&gt;
 * &lt;input name=&quot;value_1&quot; type=&quot;string&quot; value=&quot;option2&quot;/&gt;
 * &lt;input name=&quot;label_2&quot; type=&quot;string&quot; value=&quot;Option 3&quot;/&gt;
 * &lt;input name=&quot;value_2&quot; type=&quot;string&quot; value=&quot;option3&quot;/&gt;         
 * &lt;input name=&quot;default&quot; value=&quot;option1&quot; /&gt;
 * </pre>
 * 
 */
@PublicApi
public class OSingleValueSelectPolicyWidget extends OSingleValuePolicyWidget
        implements Editor, Viewer {

    protected OSelect select;

    @Override
    public OWidget getChildWidget() {
        return select;
    }

    @Override
    public String getValue() {
        return select.getValue();
    }

    /**
     * The select must be created and initialised as a child before initSelect adds options to it.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        select = new OSelect();
        addAndInitChild(oc, select);
        initSelect(oc);
        
        // mode 1: the select is shown but not editable
        if(getContentSession().getMode() == 1) {
            select.setEnabled(false);
        }
    }

    @Override
    public void initValueFromPolicy() throws CMException {
        // A missing accessKey or tabIndex parameter falls back to 0.
        select.setAccessKey(PolicyUtil.getParameterAsChar("accessKey", (char) 0,
                getPolicy()));

        select.setTabIndex(PolicyUtil.getParameterAsInt("tabIndex", 0, getPolicy()));
        
        // A stored value replaces any option preselected by the "selected" index; with no stored
        // value the select keeps its current selection.
        if (getSingleValued().getValue() != null) {
            select.setSelectedValue(getSingleValued().getValue());
        }
    }

    protected void initSelect(OrchidContext oc) {
        boolean hasNoneOption = PolicyUtil.getParameterAsBoolean("hasNoneOption", false,
                getPolicy());

        String noneLabel = PolicyUtil.getParameter("noneLabel", "", getPolicy());
        String noneValue = PolicyUtil.getParameter("noneValue", "", getPolicy());
        // -1 matches no option index, so nothing is preselected unless "selected" is set.
        int defaultOption = PolicyUtil.getParameterAsInt("selected", -1, getPolicy());

        // A none option is added when hasNoneOption is true or a noneLabel is given; hasNoneOption
        // false with noneLabel "None" still adds it.
        if ((hasNoneOption || (noneLabel != null && noneLabel.length() != 0))) {
            if ((noneLabel == null) || (noneLabel.length() == 0)) {
                // Message key used when the none option is requested without a label; it is
                // formatted through the message bundle below.
                noneLabel = "cm.label.None";
            }
            select.addOption(LocaleUtil.format(noneLabel, oc.getMessageBundle()),
                    noneValue);
        }

        boolean readOptions = true;
        // Options are read from label_0/value_0 upward and stop at the first index where both are
        // empty, so if label_1 and value_1 are both missing, label_2 and later are never read.
        for (int i = 0; readOptions; i++) {
            String optionLabel = PolicyUtil.getParameter("label_" + i, getPolicy());
            String optionValue = PolicyUtil.getParameter("value_" + i, getPolicy());

            if (((optionLabel == null) || (optionLabel.length() == 0))
                    && ((optionValue == null) || (optionValue.length() == 0))) {
                readOptions = false;
            } else {
                select.addOption(LocaleUtil.format(optionLabel,
                        oc.getMessageBundle()), optionValue);
                // The index counts only label_i/value_i options, not the none option, so
                // "selected" = 1 picks value_1 even when a none option comes first.
                if (i == defaultOption) {
                    select.setSelectedValue(optionValue);
                }
            }
        }
    }
}
