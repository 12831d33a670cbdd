/*
 * Lets the user choose which template type a duplicator adds, on top of the entry handling
 * inherited from the superclass. In edit mode initSelf creates two drop-downs, shown before and
 * after the entry list, and every other method treats them being non-null as the sign that they
 * are in use. Each preRender refills both lists with the same options in the same order, taken
 * from the policy's template child names and filtered by the policy's count of available
 * templates. Inline JavaScript keeps the two lists on the same choice. addEntry passes the chosen
 * name to the policy before the superclass adds the entry, and storeSelf saves that type after the
 * superclass has stored.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.MultiTypeDuplicatorPolicy;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OMultiTypeDuplicatorPolicyWidget extends OAbstractDuplicatorPolicyWidget
    implements Editor, Viewer
{
    protected final static String CLASS = OMultiTypeDuplicatorPolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    private OSelect selectTemplateTypeBefore;
    private OSelect selectTemplateTypeAfter;
    private SelectPolicy selectTemplateTypePolicy;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        // mode 2 is edit mode
        if (getContentSession().getMode() == 2) {
            // Both selects are created only in edit mode; in every other mode they stay null, so
            // the toolbar hooks render nothing and addEntry keeps the policy's current selection.
            selectTemplateTypeBefore =  new OSelect();
            addAndInitChild(oc, selectTemplateTypeBefore);
    
            selectTemplateTypeAfter =  new OSelect();
            addAndInitChild(oc, selectTemplateTypeAfter);
        }
    }

    @Override
    public void preRender(OrchidContext oc)
    {
        super.preRender(oc);
  
        try {
            MultiTypeDuplicatorPolicy duplicator = getMultiTypeDuplicatorPolicy();

            // Raw map from child policy name to an Integer count of templates still available for
            // that type.
            Map availableTemplates = duplicator.getAvailableTemplates();

            // The two selects are always created together, so checking one of them is enough to
            // know both exist.
            if (selectTemplateTypeBefore != null) {
                // Fill selectTemplatePolicy
                selectTemplateTypeBefore.clearOptions();
                // Options are cleared first because preRender can run several times on the same
                // widget, and adding again would repeat every entry.
                selectTemplateTypeAfter.clearOptions();
            
                List templateChildPolicyNames =
                    duplicator.getTemplateChildPolicyNames();
                
                // The currently selected child policy name
                String selectedChildPolicyName =
                    duplicator.getSelectedTemplatePolicyName();

                // Options are added in the order the policy lists its child names, so index i
                // means the same type in both selects, which the JavaScript handler depends on.
                Iterator iter = templateChildPolicyNames.iterator();
                while (iter.hasNext()) {
                    String childPolicyName = (String) iter.next();
                    Policy childPolicy = duplicator
                        .getTemplateChildPolicy(childPolicyName);
                  
                    // Add the child policy's name/label to the dropdown
                    // list of the user to select.
                    if (childPolicy != null) {
                        // The map may hold no entry for a name; the cast expects an Integer
                        // whenever a value is present.
                        Integer numTemplatesAvailableInteger = (Integer) availableTemplates
                            .get(childPolicyName);
                        
                        int numTemplatesAvailable;
                        
                        if (numTemplatesAvailableInteger != null) {
                            numTemplatesAvailable = numTemplatesAvailableInteger;
                        }                        
                        else {
                            // A missing count is treated as one available template, so the type is
                            // still offered; the warning is logged under the policy's class and
                            // method names, not this widget's.
                            numTemplatesAvailable = 1;
                            
                            logger
                                .logp(
                                    Level.WARNING,
                                    "com.dorvavia.cm.app.policy.MultiTypeDuplicatorPolicy",
                                    "createDuplicatorElement",
                                    "Can't find counter for available templates for duplication element: "
                                        + childPolicyName);
                        }                        

                        // A count of zero or less leaves the type out of both lists, e.g. a type
                        // whose count is 0 is never shown.
                        if (numTemplatesAvailable > 0) {
                            selectTemplateTypeBefore.addOption(
                                LocaleUtil.format(PolicyUtil.getLabel(childPolicy), oc.getMessageBundle()),
                                childPolicyName);
                            selectTemplateTypeAfter.addOption(
                                LocaleUtil.format(PolicyUtil.getLabel(childPolicy), oc.getMessageBundle()),
                                childPolicyName);

                            // The sync handlers are installed only when the policy already holds
                            // at least one entry; they are reassigned on every option added, not
                            // once per render.
                            if (getAbstractDuplicatorPolicy().getCount() > 0) {
                                selectTemplateTypeBefore.setOnChange(
                                    getJSSynchronizeSelectBoxEventHandler(selectTemplateTypeBefore,
                                                                          selectTemplateTypeAfter));
                                selectTemplateTypeAfter.setOnChange(
                                    getJSSynchronizeSelectBoxEventHandler(selectTemplateTypeAfter,
                                                                          selectTemplateTypeBefore));
                            }
                            
                            
                            // Both selects are set to the policy's current selection so a
                            // re-render keeps what was chosen before; a null selection leaves the
                            // lists at their own default.
                            if (selectedChildPolicyName != null &&
                                selectedChildPolicyName.equals(childPolicyName)) {
                                selectTemplateTypeBefore.setSelectedValue(childPolicyName);
                                selectTemplateTypeAfter.setSelectedValue(childPolicyName);
                            }
                        }
                    } 
                }
                
                // Enable/disable stuff depending on number of template types available
                if (selectTemplateTypeBefore.getNumberOfOptions() < 1) {
                    // With no types to offer, the selects and both add buttons are disabled so no
                    // entry can be added without a type.
                    selectTemplateTypeBefore.setEnabled(false);
                    selectTemplateTypeAfter.setEnabled(false);

                    // The add button getters may return null, which is why each result is checked
                    // before use.
                    OSubmitButton addElementButtonAfter = getAddElementButtonAfter();

                    if (addElementButtonAfter != null) {
                        addElementButtonAfter.setEnabled(false);
                    }

                    OSubmitButton addElementButtonBefore = getAddElementButtonBefore();

                    if (addElementButtonBefore != null) {
                        addElementButtonBefore.setEnabled(false);
                    }
                }
                else {
                    // Make sure they are enabled again
                    selectTemplateTypeBefore.setEnabled(true);
                    // Enabled state carries over between renders, so buttons disabled by an
                    // earlier render with no options must be turned back on here.
                    selectTemplateTypeAfter.setEnabled(true);

                    OSubmitButton addElementButtonAfter = getAddElementButtonAfter();

                    if (addElementButtonAfter != null) {
                        addElementButtonAfter.setEnabled(true);
                    }

                    OSubmitButton addElementButtonBefore = getAddElementButtonBefore();

                    if (addElementButtonBefore != null) {
                        addElementButtonBefore.setEnabled(true);
                    }
                }
            }
        }
        catch (CMException e) {
            // preRender declares no checked exceptions, so both CM and Orchid failures are passed
            // to handleError instead of being thrown.
            handleError(e, oc);
        } catch (OrchidException e) {
            handleError(e, oc);
        }
    }

    /**
     * Builds onchange script that copies the master's selectedIndex into a global
     * masterSelectIndex and selects the same index in the slave, e.g. picking index 2 in the
     * before list selects option 2 in the after list. This is correct only because both lists get
     * identical options in identical order.
     */
    private String getJSSynchronizeSelectBoxEventHandler(OSelect masterSelect, OSelect slaveSelect) throws OrchidException {
        String masterId = masterSelect.getJSElementId();
        String slaveId = slaveSelect.getJSElementId();

        StringBuffer jsCode = new StringBuffer();

        jsCode.append("masterSelectIndex = ");
        jsCode.append(masterId);
        jsCode.append(".selectedIndex;");

        jsCode.append(slaveId);
        jsCode.append(".options[masterSelectIndex].selected = true;");

        return jsCode.toString();
    }

    @Override
    protected String getAddButtonLabel() {
        // Returns a message key rather than translated text.
        return "cm.field.multiTypeDuplicator.add";
    }

    @Override
    protected void addEntry(OrchidContext oc) throws OrchidException {
        // In view mode there is no select, so the entry is added with whatever type the policy
        // already has selected.
        if (selectTemplateTypeBefore != null) {
            String selectedValue = selectTemplateTypeBefore.getSelectedValue();
            
            MultiTypeDuplicatorPolicy multiTypeDuplicatorPolicy = getMultiTypeDuplicatorPolicy();
            
            // Tell the policy which element to add, but only if it differs from what is
            // already selected, this way we avoid setting the modified flag if the select
            // box was left unchanged.
            if (selectedValue != null && !selectedValue.equals(multiTypeDuplicatorPolicy.
                getSelectedTemplatePolicyName()))  {
                multiTypeDuplicatorPolicy.setSelectedTemplateChildPolicyName(selectedValue);
            }
        }     
        
        // The superclass adds the entry only after the policy has been told the new type.
        super.addEntry(oc);
    }
    
    @Override
    public void initValueFromPolicy() {
        super.initValueFromPolicy();
    }
    
    @Override
    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException
    {        
        super.initChildPolicyWidgets(oc);     
    }
    
    /**
     * Returns null, after logging a warning, when the widget's policy is not a
     * MultiTypeDuplicatorPolicy.
     */
    protected MultiTypeDuplicatorPolicy getMultiTypeDuplicatorPolicy() {
        try {
            return (MultiTypeDuplicatorPolicy) getAbstractDuplicatorPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getDuplicatorPolicy",
                "Wrong policy class, got " + 
                    getPolicy().getClass().getName() +
                    " expected " + MultiTypeDuplicatorPolicy.class.getName(),
                    cce);

            return null;
        }
    }
    
    protected String getEntryAnchorId(int index) throws OrchidException {
        // Joins the compound id and the index, e.g. compound id "dup" and index 3 give "dup_3".
        return getCompoundId() + "_" + index;
    }

    @Override
    protected boolean hasBeforeToolBarExtension() {
        // True only in edit mode, since the select exists only there.
        return selectTemplateTypeBefore != null;
    }

    @Override
    protected void renderBeforeLeftToolBarLocal(OrchidContext oc) throws OrchidException,
        IOException
    {
        if (selectTemplateTypeBefore != null) {
            selectTemplateTypeBefore.render(oc);
        }
    }
    
    /**
     * The right-hand part of the before toolbar has no extra content.
     */
    @Override
    protected void renderBeforRightToolBarLocal(OrchidContext oc) {
    }

    @Override
    protected boolean hasAfterToolBarExtension() {
        return selectTemplateTypeAfter != null;
    }

    @Override
    protected void renderAfterLeftToolBarLocal(OrchidContext oc) throws OrchidException,
        IOException
    {
        if (selectTemplateTypeAfter != null) {
            selectTemplateTypeAfter.render(oc);
        }
    }
    
    /**
     * The right-hand part of the after toolbar has no extra content.
     */
    @Override
    protected void renderAfterRightToolBarLocal(OrchidContext oc) {
    }

    public void storeSelf() throws CMException
    {
        super.storeSelf();
        
        // The chosen type is stored after the superclass has stored the entries.
        getMultiTypeDuplicatorPolicy().storeType();
    }        
}
