package com.dorvavia.cm.app.formbuilder.field.selector;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectBoxPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.policy.SelectableSubFieldPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Policy for a form field where one or more of a list of options can be
 * selected.
 */
public class SelectorFieldPolicy extends FormFieldPolicy
{

    /** Class attribute string, used to identify the class. */
    private static String CLASS = SelectorFieldPolicy.class.getName();

    /** Logger. */
    static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns the label of the field, which will be displayed next to it in the
     * resulting web page when rendered.
     * 
     * @return The label of the field.
     */
    public String getLabel() throws CMException
    {
        return getSingleValue("label");
    }

    public SelectorOptions getOptions() throws CMException
    {
        // A new SelectorOptions is built on each call, so the header flag and the option list
        // follow the current "options" child.
        SelectorOptions selectOptions =
            new SelectorOptions((DuplicatorPolicy) getChildPolicy("options"));

        SelectorTypePolicy selectorTypePolicy = getSelectorType();
        // type 0 is the select box
        if (selectorTypePolicy.getType() == 0) {
            if (((SelectBoxPolicy) selectorTypePolicy).isFirstOptionHeader()) {
                selectOptions.setFirstOptionHeader(true);
            }
        }
        return selectOptions;
    }

    public SelectorTypePolicy getSelectorType() throws CMException
    {
        SelectableSubFieldPolicy selectableSubField =
            (SelectableSubFieldPolicy) getChildPolicy("selectorType");
        // The selected subfield name picks which child of "selectorType" supplies the type and
        // multi-select behaviour.
        String subFieldName = selectableSubField.getSelectedSubFieldName();
        return (SelectorTypePolicy) selectableSubField.getChildPolicy(subFieldName);
    }

    public boolean isMultipleSelectAllowed() throws CMException
    {
        return getSelectorType().isMultipleSelectAllowed();
    }

    /**
     * Collects labels, not indexes, in option order; with none flagged the result is an empty
     * array. A header option flagged as default is included here, although getOptions(String[])
     * never marks it selected.
     */
    public String[] getDefaultSelectedOptions() throws CMException
    {
        SelectorOptions selectOptions = getOptions();
        List selectedOptions = new ArrayList();
        for (int i = 0; i < selectOptions.getNumberOfSelectOptions(); i++) {
            SelectorOptionPolicy selectOption =
                selectOptions.getSelectOptionPolicy(i);
            if (selectOption.isDefaultSelected()) {
                selectedOptions.add(selectOption.getLabel());
            }
        }
        // The presized array lets toArray fill it in place and return a String[].
        String[] strings = new String[selectedOptions.size()];
        strings = (String[]) selectedOptions.toArray(strings);
        return strings;
    }
}
