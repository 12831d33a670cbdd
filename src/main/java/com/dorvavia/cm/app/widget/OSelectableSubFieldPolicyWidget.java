/*
 * Lets the user choose one of several sub fields of a complex policy from a select list and shows
 * only the chosen sub field's widget. initSelf builds the options from the policy's layouts
 * interleaved with its child policy names, or from the child policy names alone, and resolves the
 * selected name from the policy. It falls back to the first entry when no name is stored.
 * initChildPolicyWidgets relies on the list and name set in initSelf, so it must run after it, and
 * it builds a widget only for the matching entry. On a later request, updateSelf notices a changed
 * select value, stores the new name and rebuilds the child, while localRender draws the select and
 * then that child.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.SelectableSubFieldPolicy;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a complex widget policy that is able to choose between different sub
 * fields.
 *
 * The sub fields can be either vanilla policies or Layouts.
 */
@PublicApi
public class OSelectableSubFieldPolicyWidget extends OComplexFieldPolicyWidget implements Editor,
        Viewer {
    protected static final String CLASS = OSelectableSubFieldPolicyWidget.class
            .getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Widget of the sub field currently chosen; stays null until initChildPolicyWidgets finds an
     * entry matching selectedSubFieldName.
     */
    private OPolicyWidget subFieldWidget;

    /**
     * The name of the selected sub field.
     */
    private String selectedSubFieldName;

    /**
     * Select list whose option values are sub field names, the same names getSubFieldName returns
     * and selectedSubFieldName holds.
     */
    private OSelect subFieldSelect;

    /**
     * Mixed list where each entry is either a LayoutDefinition or a String child policy name;
     * filled by initSelf and read by index in initChildPolicyWidgets and getSubFieldName.
     */
    private List layoutsOrPolicyNames;

    public OSelectableSubFieldPolicyWidget() {
        fieldsetClass = "group";
    }

    public void initSelf(OrchidContext oc) throws OrchidException {
        subFieldSelect = new OSelect();
        addAndInitChild(oc, subFieldSelect);
        
        // Changing the selection submits the form, so the new value reaches updateSelf on the next
        // request and the shown sub field is swapped.
        subFieldSelect.setOnChange("sendForm();");

        try {
            List layouts = LayoutUtil.getLayouts(getPolicy(), getContentSession().getContextName());
            
            List childPolicyNames = getPolicy().getChildPolicyNames();
            
            // With at least one layout for the session's context, options mix layouts and child
            // policy names; with none, the child policy names are used directly.
            if (layouts.size() > 0) {
                layoutsOrPolicyNames = LayoutUtil.getInterleavedLayoutsAndPolicies(layouts, childPolicyNames.iterator());
            } else {
                layoutsOrPolicyNames = childPolicyNames;
            }

            selectedSubFieldName = getSelectableSubFieldPolicy().getSelectedSubFieldName();
            
            // With no stored choice the first entry becomes the default, e.g. a list starting with
            // a layout named "teaser" yields "teaser"; with an empty list the name stays null.
            if (selectedSubFieldName == null && layoutsOrPolicyNames.size() > 0) {
                selectedSubFieldName = getSubFieldName(0);
            }
            
            // 2 is the edit mode of the content session
            if (2 == getContentSession().getMode()) {
                // In edit mode the resolved name, including a defaulted one, is written back so
                // the policy holds it just like an explicit choice.
                getSelectableSubFieldPolicy().setSelectedSubFieldName(selectedSubFieldName);
            }
            
            for (int i = 0; i < layoutsOrPolicyNames.size(); i++) {
                if (layoutsOrPolicyNames.get(i) instanceof LayoutDefinition) {
                    LayoutDefinition layoutDef = (LayoutDefinition) layoutsOrPolicyNames.get(i);
                    
                    // The label is the layout's label or name passed through the message bundle;
                    // the value is the layout name that selections are compared against.
                    subFieldSelect.addOption(LocaleUtil.format(LayoutUtil.getLabelOrName(layoutDef), oc.getMessageBundle()),
                            layoutDef.getName());
                } else {
                    String childPolicyName = (String) layoutsOrPolicyNames.get(i);
                    
                    Policy childPolicy = getPolicy().getChildPolicy(childPolicyName);
                    
                    subFieldSelect.addOption(LocaleUtil.format(PolicyUtil.getLabelOrName(childPolicy), oc.getMessageBundle()),
                            childPolicyName);                    
                }
            }

            subFieldSelect.setSelectedValue(selectedSubFieldName);
            // Outside edit mode the select is disabled, so viewers see the choice but cannot
            // switch it.
            subFieldSelect.setEnabled(PolicyWidgetUtil.isEditMode(this));
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }

    /**
     * Casts the policy; if it is another type, logs a warning with both class names and returns
     * null.
     */
    protected SelectableSubFieldPolicy getSelectableSubFieldPolicy() {
        try {
            return (SelectableSubFieldPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getSelectableSubFieldPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() + " expected "
                            + SelectableSubFieldPolicy.class.getName(), cce);
            return null;
        }
    }

    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException {
        // On a rebuild after a selection change the previous widget is discarded and the inherited
        // child list reset, so the old sub field is not kept alongside the new one.
        if (subFieldWidget != null) {
            discardChild(subFieldWidget);
            childPolicyWidgets = new ArrayList();
        }

        for (int i = 0; i < layoutsOrPolicyNames.size(); i++) {
            String name = getSubFieldName(i);
            
            // Only the entry whose name equals the selected name gets a widget; if several entries
            // share that name, the last one assigned wins.
            if (name.equals(selectedSubFieldName)) {
                if (layoutsOrPolicyNames.get(i) instanceof LayoutDefinition) {
                    LayoutDefinition layoutDef = (LayoutDefinition) layoutsOrPolicyNames.get(i);
            
                    // A layout serves as the sub field widget itself, cast to OPolicyWidget here
                    // and to Layout for its initialization.
                    subFieldWidget = (OPolicyWidget) layoutDef.getLayout();

                    LayoutUtil.initializeChildLayoutWidget(
                            (Layout) subFieldWidget, layoutDef, this);
                } else {
                    Policy selectedChildPolicy = getPolicy().getChildPolicy(name); 
    
                    // A plain child policy gets its widget from ComplexWidgetUtil for the content
                    // session, then is initialized as a child of this widget.
                    subFieldWidget = ComplexWidgetUtil.getChildPolicyWidget(getContentSession(),
                            selectedChildPolicy);

                    ComplexWidgetUtil.initializeChildPolicyWidget(subFieldWidget,
                            this);
                }                
            }
        }

        if (subFieldWidget == null) {
            // Without a widget nothing is added and the warning names the missing sub field, for
            // example a stored name no longer in the template.
            logger.warning(getPolicy().getPolicyName() + ": Could not get a widget for sub field "
                    + selectedSubFieldName + ", does it exist in the template?");
        } else {
            addAndInitChildPolicyWidget(oc, subFieldWidget);
        }
    }
    
    /**
     * Returns the name for an entry: a layout's name or the policy name string itself.
     */
    private String getSubFieldName(int index) {
        if (layoutsOrPolicyNames.get(index) instanceof LayoutDefinition) {
            LayoutDefinition layoutDef = (LayoutDefinition) layoutsOrPolicyNames
                    .get(index);
            
            return layoutDef.getName();
        } else {
            return (String) layoutsOrPolicyNames.get(index);
        }
    }

    public void storeSelf() throws CMException {
        // Persists only the name of the selected sub field.
        getSelectableSubFieldPolicy().setSelectedSubFieldName(selectedSubFieldName);
    }

    /**
     * @throws OrchidException
     *             If a child widget fails to update.
     */
    public void updateChildren(OrchidContext oc) throws OrchidException {
        Iterator childIterator = getChildren();
        
        while (childIterator.hasNext()) {
            OWidget child = (OWidget) childIterator.next();
            
            if (child != null) {
            	// Among the policy widgets only the selected sub field widget is updated;
            	// all other children are updated as usual.
            	if((child instanceof OPolicyWidget)) {
	            	if(child == subFieldWidget) {
	            		child.update(oc);
	            	}
            	} else {
            		child.update(oc);
            	}
            }
        }
    }
    
    /**
     * Compares the currently selected sub field with the value in the
     * subFieldSelect, if they differs it will store the new value and
     * initialize the new subFieldWidget.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        String selectedValue = subFieldSelect.getSelectedValue();
        
        // A null value or the name already selected changes nothing; e.g. "body" posted while
        // "teaser" is selected stores "body" and rebuilds the child widget.
        if (selectedValue != null && !selectedValue.equals(selectedSubFieldName)) {
            selectedSubFieldName = subFieldSelect.getSelectedValue();
            
            try {
                // The name is stored before the rebuild, so the policy already holds the new
                // choice if building the widget fails.
                storeSelf();
                initChildPolicyWidgets(oc);
            } catch (CMException cme) {
                handleError(cme, oc);
            }
        }
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();
        
        device.println("<div>");
        
        subFieldSelect.render(oc);
        
        device.println("</div>");
        
        // It's possible that it doesn't exist a sub field widget. For more info, see
        // initChildPolicyWidgets!
        if (subFieldWidget != null) {
            // The chosen sub field renders after the select's div, so it appears below the
            // selector.
            subFieldWidget.render(oc);
        }
    }
}
