/*
 * Edits a map of string names to string values held by a NameValuePolicy. initValueFromPolicy
 * takes the map from the policy and fills a single-choice list sorted by name; the add, edit and
 * delete buttons change that map or the two inputs and rebuild the list, and storeSelf hands the
 * map back to the policy. Edit only loads the selected pair into the inputs, and pressing add with
 * the same name then replaces its value. Edit mode renders the inputs, list and buttons in nested
 * tables; other modes render the list alone.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.NameValuePolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * An editor to add, edit and delete name value pairs. Mainly meant to edit
 * simple configuration structures. Pairs are displayed as 'name : value' in a
 * select box with single selection.
 */

@PublicApi
public class ONameValuePolicyWidget extends OFieldPolicyWidget implements Editor, Viewer
{

    protected OTextInput nameInput;
    protected OTextInput valueInput;
    protected OSelect namesAndValues;
    protected OSubmitButton addValue;
    protected OSubmitButton deleteValue;
    protected OSubmitButton editValue;

    /**
     * Set by initValueFromPolicy, which must run before addValue, deleteValue or rebuildList,
     * since each of them uses this map.
     */
    private Map namesAndValuesMap;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        nameInput = new OTextInput();
        addAndInitChild(oc, nameInput);
        valueInput = new OTextInput();
        addAndInitChild(oc, valueInput);

        namesAndValues = new OSelect();
        addAndInitChild(oc, namesAndValues);

        // The number of visible rows comes from the policy parameter "listSize", defaulting to 10.
        namesAndValues.setSize(PolicyUtil.getParameterAsInt("listSize", 10, getPolicy()));

        addValue = new OSubmitButton();
        addValue.setLabel(LocaleUtil.format("cm.field.NameValue.addValue", oc.getMessageBundle()));
        // Each listener only delegates to a protected method, so subclasses can change what a
        // button does by overriding that method.
        addValue.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
            {
                addValue(oc);
            }
        });
        addAndInitChild(oc, addValue);

        editValue = new OSubmitButton();
        editValue.setLabel(LocaleUtil.format("cm.field.NameValue.editValue", oc.getMessageBundle()));
        editValue.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
            {
                editValue(oc);
            }
        });
        addAndInitChild(oc, editValue);

        deleteValue = new OSubmitButton();
        deleteValue.setLabel(LocaleUtil.format("cm.field.NameValue.deleteValue", oc.getMessageBundle()));
        deleteValue.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
            {
                deleteValue(oc);
            }
        });
        addAndInitChild(oc, deleteValue);
    }

    public void initValueFromPolicy() throws CMException
    {
        NameValuePolicy policy = getNameValuePolicy();
        namesAndValuesMap = policy.getNamesAndValues();
        rebuildList();
    }

    // self stores
    public void storeSelf() throws CMException
    {
        NameValuePolicy policy = getNameValuePolicy();
        // The same map object that the buttons edited is handed to the policy.
        policy.setNamesAndValues(namesAndValuesMap);
    }

    protected NameValuePolicy getNameValuePolicy()
    {
        try {
            return (NameValuePolicy) getPolicy();
        } catch (ClassCastException cce) {
            // Returns null, after logging a warning, when the policy is not a NameValuePolicy.
            logger.logp(Level.WARNING, CLASS, "getNameValuePolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + NameValuePolicy.class.getName(), cce);

            return null;
        }
    }

    protected void addValue(OrchidContext oc)
    {
        // Names and values are trimmed only to test for blanks; the untrimmed text is what gets
        // stored, and an existing name gets its value replaced.
        if (nameInput.getValue() == null || nameInput.getValue().trim().length() == 0) {
            handleError(oc, LocaleUtil.format("cm.field.NameValue.emptyName", oc.getMessageBundle()));
        } else if (valueInput.getValue() == null || valueInput.getValue().trim().length() == 0) {
            handleError(oc, LocaleUtil.format("cm.field.NameValue.emptyValue", oc.getMessageBundle()));
        } else {
            namesAndValuesMap.put(nameInput.getValue(), valueInput.getValue());
            // The inputs are cleared only on a successful add, so after a validation error the
            // user's text stays in place.
            nameInput.setValue(null);
            valueInput.setValue(null);
            rebuildList();
        }
    }

    protected void editValue(OrchidContext oc)
    {
        // Nothing in the map changes here; if the user then renames the pair and presses add, the
        // old name stays and a second pair is added.
        if (namesAndValues.getSelectedValue() == null) {
            handleError(oc, LocaleUtil.format("cm.field.NameValue.noValueSelected", oc.getMessageBundle()));
        } else {
            String name = namesAndValues.getSelectedValue();
            String value = (String) namesAndValuesMap.get(name);

            nameInput.setValue(name);
            valueInput.setValue(value);
        }
    }

    protected void deleteValue(OrchidContext oc)
    {
        if (namesAndValues.getSelectedValue() == null) {
            handleError(oc, LocaleUtil.format("cm.field.NameValue.noValueSelected", oc.getMessageBundle()));
        } else {
            // The selected option's value is the name, so it is used directly as the map key.
            namesAndValuesMap.remove(namesAndValues.getSelectedValue());
            rebuildList();
        }
    }

    protected void rebuildList()
    {
        // Sort the key set case-insensitively
        SortedSet sorted = new TreeSet(new Comparator() {
            public int compare(Object a, Object b)
            {
                // Comparison uses lowercase strings, so names that differ only in case compare
                // equal and the TreeSet keeps just one of them, e.g. with both "Key" and "key" in
                // the map only one appears in the list.
                String sA = a.toString().toLowerCase();
                String sB = b.toString().toLowerCase();

                return sA.compareTo(sB);
            }
        });

        sorted.addAll(namesAndValuesMap.keySet());
        Iterator iter = sorted.iterator();
        namesAndValues.clearOptions();

        while (iter.hasNext()) {
            String name = (String) iter.next();
            String value = (String) namesAndValuesMap.get(name);
            String option = name + " : " + value;
            // Each option shows "name : value" and carries the name as its value, e.g. name "size"
            // with value "10" shows "size : 10".
            namesAndValues.addOption(option, name);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        if (PolicyWidgetUtil.isEditMode(this)) {
            device.println("<table style='border-collapse: separate; border-spacing: 4px;'>");
            device.println("<tr>");
            device.println("<td>");
            device.printLocalized("cm.field.NameValue.name");
            device.println("<br />");
            nameInput.render(oc);
            device.println("</td><td>");
            device.printLocalized("cm.field.NameValue.value");
            device.println("<br />");
            valueInput.render(oc);
            device.println("</td><td><br />");
            addValue.render(oc);
            device.println("</td></tr><tr><td colspan='3'>");
            device.println("<table style='border-collapse: separate; border-spacing: 4px;'>");
            device.println("<tr><td>");
            namesAndValues.render(oc);
            device.println("</td><td valign='top'>");
            editValue.render(oc);
            device.println("<br />");
            deleteValue.render(oc);
            device.println("</td></tr></table></td></tr></table>");
        } else {
            // Outside edit mode only the list of pairs is shown, with no inputs or buttons.
            namesAndValues.render(oc);
        }
    }

}
