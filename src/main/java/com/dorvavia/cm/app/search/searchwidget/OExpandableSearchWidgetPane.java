/*
 * Extends an expandable pane with a checkbox in both its folded and expanded headers and wires
 * client-side JavaScript so that clicking them folds or expands the pane and keeps nested panes in
 * step. initSelf creates both checkboxes first, as initLabel builds its labels from them, then
 * gives them onClick calls to autoFoldPane or autoExpandPane with the compound ids of both
 * checkboxes, both divs and the expand-status widget. When an enclosing optional pane exists, the
 * checkboxes also get sync calls that carry that pane's expanded checkbox.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

@PublicApi
public class OExpandableSearchWidgetPane 
    extends OExpandableWidgetPane
{    

    protected OCheckbox checkBoxFolded;
    protected OCheckbox checkBoxExpanded;
    /**
     * Has to be set through setOptional before initSelf, which reads it to decide whether the
     * expanded checkbox starts checked; rendering and the ancestor lookup in
     * getParentCheckBoxExpanded read it too.
     */
    protected boolean optional = false;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        checkBoxFolded = new OCheckbox();
        addAndInitChild(oc, checkBoxFolded);

        checkBoxExpanded = new OCheckbox();
        addAndInitChild(oc, checkBoxExpanded);
        
        super.initSelf(oc);

        // A non-optional pane starts with its expanded checkbox checked, since its render methods
        // don't draw the checkboxes for the user to toggle.
        if (!optional){
            checkBoxExpanded.setChecked(true);
        }
            
        /// Auto fold pane from extended state then we click checckBox
        String autoFoldFunctionName = addJSAutoFoldScript();
        
        /// Auto expand pane from folded state then we click checckBox
        String autoExpandFunctionName = addJSAutoExpandScript();

        OCheckbox parentCheckBoxExpanded;
        
        /// if we have parent - sync child and parent
        if ((parentCheckBoxExpanded = getParentCheckBoxExpanded()) != null) {
            /// If expend parent, the child should be expend too - call autoFold, from extend state child
            addJSSyncParentCheckBoxScript(checkBoxExpanded, parentCheckBoxExpanded, autoFoldFunctionName);        
            /// If fold parent, the child should be fold too - call autoExpand, from folded satate child
            addJSSyncParentCheckBoxScript(checkBoxFolded, parentCheckBoxExpanded, autoExpandFunctionName);        
        }   
    }

    /**
     * Five ids are passed in a fixed order: folded checkbox, expanded checkbox, expand div, fold
     * div, expand status; the script function of this name has to take them in that order.
     */
    private String addJSAutoFoldScript() throws OrchidException
    {
        String functionName = "autoFoldPane";
        checkBoxExpanded.setOnClick(functionName +
                                    "(" +
                                    "\"" + checkBoxFolded.getCompoundId() + "\", " +
                                    "\"" + checkBoxExpanded.getCompoundId() + "\", " +
                                    "\"" + getCompoundIdExpandDiv() + "\", " +
                                    "\"" + getCompoundIdFoldDiv() + "\", " +
                                    "\"" + expandStatus.getCompoundId() + "\"" +
                                    ")");                

        return functionName;
    }        

    private String addJSAutoExpandScript() throws OrchidException
    {
        String functionName = "autoExpandPane";
        checkBoxFolded.setOnClick(functionName +
                                  "(" +
                                  "\"" + checkBoxFolded.getCompoundId() + "\", " +
                                  "\"" + checkBoxExpanded.getCompoundId() + "\", " +
                                  "\"" + getCompoundIdExpandDiv() + "\", " +
                                  "\"" + getCompoundIdFoldDiv() + "\", " +
                                  "\"" + expandStatus.getCompoundId() + "\"" +
                                  ")");                

        return functionName;
    }    

    private void addJSSyncParentCheckBoxScript(OCheckbox checkBox, OCheckbox parentCheckBoxExpanded, String autoFoldOrExpandFunctionName) throws OrchidException
    {        
        // The function name is the sync prefix joined to the fold or expand name, e.g.
        // syncExpandablePaneCheckBoxesautoFoldPane, and the call passes the clicked checkbox and
        // the ancestor's expanded checkbox ahead of the same five ids.
        String functionName = "syncExpandablePaneCheckBoxes" + autoFoldOrExpandFunctionName;
        checkBox.setOnClick(functionName + 
                            "(" +
                            "\"" + checkBox.getCompoundId() + "\", " +
                            "\"" + parentCheckBoxExpanded.getCompoundId() + "\", " +
                            "\"" + checkBoxFolded.getCompoundId() + "\", " +
                            "\"" + checkBoxExpanded.getCompoundId() + "\", " +
                            "\"" + getCompoundIdExpandDiv() + "\", " +
                            "\"" + getCompoundIdFoldDiv() + "\", " +
                            "\"" + expandStatus.getCompoundId() + "\"" +
                            ")");                

    }        

    public OCheckbox getCheckBoxExpanded()
    {
        return checkBoxExpanded;
    }
    
    /**
     * Finds the nearest enclosing pane of this class; if it is optional its expanded checkbox is
     * returned, otherwise the search goes on upward from that pane, and null means no optional
     * ancestor pane exists.
     */
    private OCheckbox getParentCheckBoxExpanded()
    {        
        OWidget parentWidget = this;
        
        // The loop body is empty: the condition both steps to the parent and stops at null or at
        // the first pane of this class.
        while((parentWidget = parentWidget.getParent()) != null &&
              !(parentWidget instanceof OExpandableSearchWidgetPane));
        
        if (parentWidget != null){
            OExpandableSearchWidgetPane expandableSearchWidget = (OExpandableSearchWidgetPane)parentWidget;            
            if (expandableSearchWidget.isOptional()){
                return expandableSearchWidget.getCheckBoxExpanded();
            } else {
                return expandableSearchWidget.getParentCheckBoxExpanded();
            }
        }

        return null;
    }
    
    /**
     * Both checkboxes get the same state, so the folded and expanded headers agree.
     */
    public void setSelected(boolean selected)
    {
        checkBoxFolded.setChecked(selected);
        checkBoxExpanded.setChecked(selected);
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    public boolean isOptional()
    {
        return optional;
    }
    
    @Override
    protected void renderLabelFolded(OrchidContext oc, Device device)
        throws IOException, OrchidException
    {
        // Optional panes draw their checkbox before the label; non-optional panes use the
        // superclass header unchanged.
        if (optional) {
            checkBoxFolded.render(oc);
            if (labelFolded != null) {
                labelFolded.render(oc);
            }
        }
        else {
            super.renderLabelFolded(oc, device);
        }
    }

    @Override
    protected void renderLabelExpanded(OrchidContext oc, Device device)
        throws IOException, OrchidException
    {
        if (optional) {
            checkBoxExpanded.render(oc);
            if (labelExpanded != null) {
                labelExpanded.render(oc);
            }
        }
        else {
            super.renderLabelExpanded(oc, device);
        }
    }

    @Override
    protected void initLabel(OrchidContext oc, String label)
        throws OrchidException
    {
        // fix labels, optimally they have <label for...> only when optional checkbox is not rendered
        label = LocaleUtil.format(label, oc.getMessageBundle());
        // Each label is created from its own checkbox, so checkBoxExpanded and checkBoxFolded have
        // to exist before this runs.
        labelExpanded = checkBoxExpanded.createLabel(label);
        addAndInitChild(oc, labelExpanded);

        labelFolded = checkBoxFolded.createLabel(label);
        addAndInitChild(oc, labelFolded);
    }    
}
