/*
 * Edits a policy that holds several alternative fields: a drop-down lists the field names, and
 * only the selected field's widget is rendered below it. initSelf fills the select from the
 * FieldSelector, takes labels from a configurable entry widget class, and picks AJAX or
 * full-form-post handling from the "AJAX" policy parameter. When updateSelf sees a new selection,
 * it passes it to the FieldSelector and rebuilds the single child policy widget. storeSelf
 * persists only the selection, and updateChildren forwards updates to non-policy children and that
 * one sub field widget.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.app.widget.OFieldSelectorEntryWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ChangeEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.StandardAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

public class ODropDownFieldSelectorWidget extends OComplexFieldPolicyWidget
    implements Editor, Viewer
{
    /**
     * The only child policy widget at any time; replaced whenever the selection changes.
     */
    private OPolicyWidget subFieldWidget;
    /**
     * The last selection applied to the FieldSelector, which updateSelf compares against the value
     * posted by the select.
     */
    private String selectedSubFieldName;
    private OSelect subFieldSelect;
    private FieldSelector fieldSelector;
    private RenderMode renderMode;
    /**
     * Defaults to true; when false, a select with zero or one option is not rendered.
     */
    private boolean renderSelectWhenNotNeeded;

    public ODropDownFieldSelectorWidget()
    {
        // Sets the inherited fieldsetClass to "group".
        fieldsetClass = "group";
    }

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        subFieldSelect = new OSelect();
        addAndInitChild(oc, subFieldSelect);

        // The "AJAX" policy parameter defaults to false, which gives full form posting.
        if (PolicyUtil.getParameterAsBoolean(
                "AJAX", false, getSelectableFieldPolicy())) {
            renderMode = new AjaxMode();
        }
        else {
            renderMode = new NormalMode();
        }
        // Must run after subFieldSelect exists, because both modes attach to it.
        renderMode.init(oc);

        renderSelectWhenNotNeeded = PolicyUtil.getParameterAsBoolean(
                "renderSelectWhenNotNeeded", true, getSelectableFieldPolicy());

        // Must be set before initDropDownList, which reads the field names from it.
        fieldSelector = getSelectableFieldPolicy().getFieldSelector();

        initDropDownList(oc);

        selectedSubFieldName = fieldSelector.getSelectedFieldName();

        // When nothing is selected, the select keeps its own default.
        if (selectedSubFieldName != null) {
            subFieldSelect.setSelectedValue(selectedSubFieldName);
        }

        // The select can only be changed in edit mode; in view mode it is shown disabled.
        subFieldSelect.setEnabled(PolicyWidgetUtil.isEditMode(this));
    }

    private void initDropDownList(OrchidContext oc)
    {
        // Options follow the iteration order of getFieldNames; each option's value is the field
        // name and its text is the localized label.
        Collection fieldNames = fieldSelector.getFieldNames();

        String fieldName = null;

        for(Iterator iter = fieldNames.iterator(); iter.hasNext(); )
        {
           fieldName = (String) iter.next();

           OFieldSelectorEntryWidget entryWidget = getEntryWidget(fieldName);

           // If entryWidget is present, always call getFieldLabel. That's the
           // job of the widget.
           String label;

           if(entryWidget != null)
               label = entryWidget.getFieldLabel();
           else
               label = "p.missing";

           String localizedLabel = LocaleUtil.format(label, oc.getMessageBundle());

           subFieldSelect.addOption(localizedLabel, fieldName);
        }
    }

    private OFieldSelectorEntryWidget getEntryWidget(String fieldName)
    {
        OFieldSelectorEntryWidget entryWidget = null;

        // Read once per field name, so each option gets its own entry widget instance.
        String entryWidgetClassName = PolicyUtil.getParameter("fieldSelector.entryWidget",
                getSelectableFieldPolicy());

        if(entryWidgetClassName != null)
            entryWidget = loadEntryWidget(entryWidgetClassName);

        // Default to the default component.
        if(entryWidget == null)
            entryWidget = new DefaultEntryWidget();

        entryWidget.setTemplateSelector(fieldSelector);
        entryWidget.setFieldName(fieldName);

        return entryWidget;
    }

    /**
     * The class needs a public no-argument constructor and must implement
     * OFieldSelectorEntryWidget; any of the caught failures is logged and returns null, and
     * getEntryWidget then falls back to DefaultEntryWidget.
     */
    private OFieldSelectorEntryWidget loadEntryWidget(String entryWidgetClassName)
    {
        OFieldSelectorEntryWidget entryWidget = null;

        try
        {
            Class fieldSelectorEntryWidgetClass = Class.forName(entryWidgetClassName);
            entryWidget = (OFieldSelectorEntryWidget)fieldSelectorEntryWidgetClass.newInstance();
        }
        catch (LinkageError e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }
        catch (ClassNotFoundException e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }
        catch (IllegalAccessException e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }
        catch (InstantiationException e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }
        catch (SecurityException e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }
        catch (ClassCastException e)
        {
            logger.logp(Level.WARNING, CLASS, "loadEntryWidget", "Unable to load widget.", e);
        }

        return entryWidget;
    }

    /**
     * Type safe accessor for the policy.
     */
    protected SelectableFieldPolicy getSelectableFieldPolicy()
    {
        try
        {
            // If the policy has another type, the mismatch is logged and null is returned.
            return (SelectableFieldPolicy) getPolicy();
        }
        catch (ClassCastException cce)
        {
            logger.logp(Level.WARNING, CLASS, "getSelectableFieldPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName() +
                " expected " + SelectableFieldPolicy.class.getName(), cce);
        }

        return null;
    }

    @Override
    public void initChildPolicyWidgets(OrchidContext oc)
        throws CMException, OrchidException
    {
        // The old sub widget is discarded and childPolicyWidgets replaced, so the previous field
        // is no longer treated as a child policy widget.
        if(subFieldWidget != null)
        {
            discardChild(subFieldWidget);
            childPolicyWidgets = new ArrayList();
        }

        // A null selection leaves no sub field widget, and only the drop-down is rendered.
        Policy selectedField = fieldSelector.getSelectedField();

        if (selectedField != null)
        {
            subFieldWidget = ComplexWidgetUtil.getChildPolicyWidget(
                    getContentSession(), selectedField);

            ComplexWidgetUtil.initializeChildPolicyWidget(subFieldWidget, this);

            if ( subFieldWidget == null ){
                logger.warning(getPolicy().getPolicyName() + ": " +
                    "Could not get a widget for sub field " + selectedSubFieldName + ", does it exist in the template?");
            }
            else
            {
                addAndInitChildPolicyWidget(oc, subFieldWidget);
            }
        }
    }

    /**
     * Stores the field selection.
     */
    @Override
    public void storeSelf()
        throws CMException
    {
        // Only the selection is stored here.
        fieldSelector.store();
    }

    /**
     * Updates the non-policy children and the selected sub field widget.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateChildren(OrchidContext oc)
        throws OrchidException
    {
        // Policy widgets other than the current sub field widget are skipped, and so are null
        // entries.
        for (Iterator childIterator = getChildren(); childIterator.hasNext(); )
        {
            OWidget child = (OWidget) childIterator.next();

            // skip null children
            // skip policy widgets except sub field widget
            if(child != null &&
               (! (child instanceof OPolicyWidget) ||
                  child == subFieldWidget))
            {
                child.update(oc);
            }
        }
    }

    /**
     * Checks if a new sub field has been selected in the drop down list
     */
    @Override
    public void updateSelf(OrchidContext oc)
        throws OrchidException
    {        
        // Example: with "a" selected, posting "b" switches the FieldSelector to "b" and rebuilds
        // the sub widget; posting "a" again, or no value, changes nothing.
        String selectedValue = subFieldSelect.getSelectedValue();

        if(((selectedValue != null) && !selectedValue.equals(selectedSubFieldName)))
        {
            selectedSubFieldName = subFieldSelect.getSelectedValue();

            getSelectableFieldPolicy().getFieldSelector().
                setSelectedFieldName(selectedSubFieldName);

            try
            {
                initChildPolicyWidgets(oc);
            }
            catch(CMException cme)
            {
                // CMException from rebuilding is reported through handleError instead of being
                // thrown.
                handleError(cme, oc);
            }
        }
    }

    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        // With renderSelectWhenNotNeeded false and one option, the div is still written but stays
        // empty.
        device.println("<div>");

        // unless configured otherwise, don't show the select if there is only one field
        if(renderSelectWhenNotNeeded || subFieldSelect.getNumberOfOptions() > 1)
            subFieldSelect.render(oc);

        device.println("</div>");

        if (subFieldWidget != null) {
            subFieldWidget.render(oc);
        }

        // In AJAX mode this writes the change trigger; normal mode writes nothing.
        renderMode.renderTriggers(oc);
    }

    @Override
    public boolean isAjaxTopWidget()
    {
        // Only AJAX mode makes this widget the top of an AJAX update.
        return renderMode instanceof AjaxMode;
    }

    /**
     * Posts the form when the select changes, stores the result, then re-renders this whole widget
     * with its new sub field.
     */
    private class AjaxMode implements RenderMode
    {
        private OAjaxTrigger triggerOnChange;

        public void init(OrchidContext oc) throws OrchidException
        {
            StandardAjaxEventListener onChangeListener =
                new StandardAjaxEventListener()
                {
                    @Override
                    public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
                    {
                        // Only change events on the select are handled.
                        return e instanceof ChangeEvent;
                    }

                    @Override
                    public void decode(OrchidContext oc) throws OrchidException
                    {
                        // Decoding runs updateSelf on the posted form, so the new selection is
                        // applied before store persists it.
                        super.decode(oc);

                        try
                        {
                            ODropDownFieldSelectorWidget.this.store();
                        }
                        catch (CMException e)
                        {
                            ODropDownFieldSelectorWidget.logger.log(Level.WARNING, "Unable to store current field data.", e);
                        }
                    }

                    @Override
                    public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
                        throws OrchidException
                    {
                        // nothing happens here as the sub field widget is recreated and rendered
                        // when this widget is rendered
                        return null;
                    }
                };

            // This widget is both decoded and re-rendered, which is why processEvent can return
            // null.
            onChangeListener.addDecodeWidget(ODropDownFieldSelectorWidget.this);
            onChangeListener.addRenderWidget(ODropDownFieldSelectorWidget.this);

            // Fires on the select's change event, posts this widget's form data and shows the
            // standard busy indicator while the request runs.
            triggerOnChange = new OAjaxTriggerOnEvent(subFieldSelect, JsEventTriggerType.CHANGE);
            triggerOnChange.setFormPostSource(ODropDownFieldSelectorWidget.this);
            triggerOnChange.setLifecycleHookFactory(StandardAjaxBusyIndicator.getInstance());
            addAndInitChild(oc, triggerOnChange);

            getTree().registerAjaxEventListener(subFieldSelect, onChangeListener);
        }

        public void renderTriggers(OrchidContext oc) throws OrchidException, IOException
        {
            triggerOnChange.render(oc);
        }
    }

    private class NormalMode implements RenderMode
    {
        public void init(OrchidContext oc)
        {
            // A change submits the whole form; on the next request, updateSelf sees the new value.
            subFieldSelect.setOnChange("sendForm();");
        }

        public void renderTriggers(OrchidContext oc)
        {
            // no triggers for the NormalMode
        }
    }

    /**
     * Strategy chosen once in initSelf for how a selection change reaches the server.
     */
    private interface RenderMode
    {
        void init(OrchidContext oc) throws OrchidException;

        void renderTriggers(OrchidContext oc) throws OrchidException, IOException;
    }

    /**
     * Labels an option with the field's label or name; getFieldLabel returns null when the field
     * cannot be loaded.
     */
    private class DefaultEntryWidget extends OWidgetBase
        implements OFieldSelectorEntryWidget
    {
        private String fieldName;
        private FieldSelector localFieldSelector;

        public String getFieldLabel()
        {
            try
            {
                Policy field = localFieldSelector.getField(fieldName);
                return PolicyUtil.getLabelOrName(field);
            }
            catch (CMException e)
            {
                return null;
            }
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public void setFieldName(String fieldName)
        {
            this.fieldName = fieldName;
        }

        public void setTemplateSelector(FieldSelector fieldSelector)
        {
            this.localFieldSelector = fieldSelector;
        }
    }
}
