/*
 * Field widget that also acts as a layout: it reads fieldset and legend display settings from its
 * layout definition and policy, and it owns a list of child policy widgets. Children are created
 * through LayoutUtil, which calls back into addAndInitChildPolicyWidget. Storing and validating
 * are passed on to ComplexWidgetUtil, which works over those children. setLayoutDefinition has to
 * be called before getLocalizedLabel, which dereferences the definition without a null check.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Iterator;

@PublicApi
public abstract class OLayoutFieldWidget extends OFieldPolicyWidget implements ComplexPolicyWidget, Layout {
    private LayoutDefinition definition;

    /**
     * Raw list filled only by addAndInitChildPolicyWidget; getChildPolicyWidgets iterates it in
     * the order the children were added.
     */
    protected ArrayList childPolicyWidgets = new ArrayList();

    public void initValueFromPolicy() throws CMException {
        // The current fieldsetClass and legendClass values are passed as defaults, whereas
        // showFieldset and showLabel fall back to true whatever they held before.
        fieldsetClass = LayoutUtil.getLayoutParameter("fieldsetClass", fieldsetClass, getLayoutDefinition(), getPolicy());
        legendClass = LayoutUtil.getLayoutParameter("legendClass", legendClass, getLayoutDefinition(), getPolicy());
        showFieldset = LayoutUtil.getLayoutParameterAsBoolean("showFieldset", true, getLayoutDefinition(), getPolicy()); 
        showLabel = LayoutUtil.getLayoutParameterAsBoolean("showLabel", true, getLayoutDefinition(), getPolicy());
    }

    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException {
        LayoutUtil.initChildPolicyWidgets(this, oc);
    }

    public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget) throws CMException, OrchidException {
        // The widget is attached and initialized as a child first; if that throws, it is never
        // added to childPolicyWidgets.
        addAndInitChild(oc, widget);

        childPolicyWidgets.add(widget);
    }

    public void store() throws CMException {
        ComplexWidgetUtil.storeWidgetChildren(this);
    }

    public PrepareResult validate() throws CMException {
        // Clears this widget's own error state, so the returned result reflects only the children,
        // starting from an empty PrepareResult.
        validationError = false;
        errorMessage = null;
        return ComplexWidgetUtil.validateWidgetChildren(this, new PrepareResult(""));
    }

    public Iterator getChildPolicyWidgets() {
        return childPolicyWidgets.iterator();
    }

    public LayoutDefinition getLayoutDefinition() {
        return definition;
    }

    public void setLayoutDefinition(LayoutDefinition definition) {
        this.definition = definition;
    }

    public String getLocalizedLabel() {
        // With no label the result is "", and the cast expects the content session to be a
        // ContentSessionImpl.
        if (getLayoutDefinition().getLabel() != null)
            return LocaleUtil.format(getLayoutDefinition().getLabel(),
                                     ((ContentSessionImpl)getContentSession()).getMessageBundle());
        return "";
    }
}
