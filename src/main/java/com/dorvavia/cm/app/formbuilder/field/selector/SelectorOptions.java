/*
 * Indexed view over the option children of a duplicator policy, whose children are named from
 * "option" and an index. getOptions() returns the option policies themselves, while
 * getOptions(String[]) wraps each in an Option whose selected flag comes from matching labels,
 * skipping the first option when it is a header.
 */
package com.dorvavia.cm.app.formbuilder.field.selector;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;

import java.util.ArrayList;
import java.util.List;

public class SelectorOptions
{
    private final DuplicatorPolicy optionsPolicy;
    private boolean firstOptionHeader = false;

    public SelectorOptions(DuplicatorPolicy policy)
    {
        optionsPolicy = policy;
    }

    public SelectorOptionPolicy getSelectOptionPolicy(int index)
        throws CMException
    {
        String selectOptionPolicyName =
            DuplicatorPolicy.getChildPolicyName("option", index);
        return (SelectorOptionPolicy) optionsPolicy.getChildPolicy(selectOptionPolicyName);
    }

    public int getNumberOfSelectOptions() throws CMException
    {
        return optionsPolicy.getCount();
    }

    public List getOptions() throws CMException
    {
        List options = new ArrayList();
        for (int i = 0; i < getNumberOfSelectOptions(); i++) {
            options.add(getSelectOptionPolicy(i));
        }
        return options;
    }

    public List getOptions(String[] selectedOptions) throws CMException
    {
        List options = new ArrayList();
        for (int i = 0; i < getNumberOfSelectOptions(); i++) {
            SelectorOptionPolicy selectOptionPolicy =
                getSelectOptionPolicy(i);

            // a header option is never marked as selected
            boolean selected = false;
            // With a header, index 0 stays unselected: for labels "Choose", "A", "B" and values
            // {"Choose", "A"}, only A is selected. selectedOptions must not be null, since its
            // length is read for each non-header option; options sharing a label are all selected.
            if (!firstOptionHeader || i > 0) {
                for (int j = 0; j < selectedOptions.length; j++) {
                    if (selectedOptions[j].equals(selectOptionPolicy.getLabel())) {
                        selected = true;
                        break;
                    }
                }
            }

            options.add(new Option(selectOptionPolicy, selected));
        }
        return options;

    }

    public void setFirstOptionHeader(boolean firstOptionHeader)
    {
        this.firstOptionHeader = firstOptionHeader;
    }
}
