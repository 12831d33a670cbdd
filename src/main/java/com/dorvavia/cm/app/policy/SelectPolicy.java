/*
 * Stores a selection as numbered components selected_0, selected_1 and so on, plus a count
 * component. The multivalued and size parameters are read lazily the first time any accessor runs.
 * In single-valued mode only selected_0 is used, and the default value replaces an empty
 * selection. In multivalued mode the stored count decides how many entries are read back. setValue
 * and getValue are thin wrappers around the list form, although getValue reads selected_0
 * directly.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

@PublicApi
public class SelectPolicy extends RadioButtonPolicy implements MultiValued {
    protected boolean multiValued;

    protected int size;

    public static final String COUNT_COMPONENT = "count";

    protected void initOnDemand() {
        // Both parameters are read before the superclass init runs; multivalued falls back to
        // false and size to 1.
        multiValued = PolicyUtil.getParameterAsBoolean("multivalued", false,
                this);
        size = PolicyUtil.getParameterAsInt("size", 1, this);

        super.initOnDemand();
    }

    public String getValue() throws CMException {
        if (!initialized) {
            initOnDemand();
        }

        return getComponent("selected_0");
    }

    public void setValue(String value) throws CMException {
        if (!initialized) {
            initOnDemand();
        }

        ArrayList values = new ArrayList();
        values.add(value);
        setValues(values);
    }

    public List getValues() throws CMException {
        if (!initialized) {
            initOnDemand();
        }

        ArrayList values = new ArrayList();

        if (multiValued) {
            // A count of -1, the fallback passed to toInt, is treated as never written, so the
            // list holds just the default value. A stored count of 0 returns an empty list.
            int count = StringUtil.toInt(getComponent(COUNT_COMPONENT), -1);

            if (count == -1)
                values.add(defaultValue);

            for (int i = 0; i < count; i++) {
                String value = getComponent("selected_" + i);
                values.add(value);
            }
        } else {
            String value = getValue();

            if (value == null || value.length() == 0)
                value = defaultValue;

            values.add(value);
        }

        return values;
    }

    public void setValues(List newValues) throws CMException {
        if (!initialized) {
            initOnDemand();
        }

        List values = new ArrayList(newValues);
        // The previous count is kept so that slots past the new count can be nulled afterwards.
        // For example, shrinking from 3 values to 1 gives count 1, and the loop below clears
        // selected_1 and selected_2.
        int oldCount = StringUtil.toInt(getComponent(COUNT_COMPONENT), 0);
        int count = 0;

        if (multiValued) {
            for (count = 0; count < values.size(); count++)
                setComponent("selected_" + count, (String) values.get(count));
        } else {
            // In single mode only the first element is stored. An empty list writes count 0, and
            // the clearing loop then removes the old slots.
            if (newValues.size() > 0) {
                count = 1;
                setComponent("selected_0", (String) values.get(0));
            }
        }

        setComponent(COUNT_COMPONENT, "" + count);

        for (int i = count; i < oldCount; i++)
            setComponent("selected_" + i, null);
    }

    public boolean getMultiValued() {
        if (!initialized) {
            initOnDemand();
        }

        return multiValued;
    }

    public int getSize() {
        if (!initialized) {
            initOnDemand();
        }
        return size;
    }
}
