package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A widget implementation for the Orchid Widgets API.
 * Defines a group of linked ORadioButtonInput objects. 
 */
@PublicApi
public class ORadioGroup extends OWidgetBase
{
    protected final static String CLASS = ORadioGroup.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    protected List<ORadioButtonInput> radioButtons;
    private boolean enabled = true;
    private String stylesheetClass = null;
    private int tabIndex = 0;
    
    /** Creates an empty radio button group object. */
    public ORadioGroup()
    {
        // Insertion order is kept, and it is both the render order and the order getAllValues
        // reports.
        radioButtons = new ArrayList<ORadioButtonInput>();
    }


    /** 
      * Returns the value of the currently checked option (this is the one value
      * where there is at most one checked option).
      * 
      */
    public String getCheckedValue()
    {
        // Returns the first checked button in list order. It returns null when the group is empty
        // or nothing is checked.
        Iterator radioButtonIter = radioButtons.iterator();
        while (radioButtonIter.hasNext()) {
            ORadioButtonInput radioButton = (ORadioButtonInput) radioButtonIter.next();
            if (radioButton.isChecked())
                return radioButton.getValue();
        }
        return null;
    }
    
    /** 
      * Checks the option with the supplied value.
      * 
      * @param optionValue The value of the option that is to be checked.
      */
    public void setChecked(String optionValue)
    {
        // Records whether any button matched, so an unknown value leaves the current selection as
        // it was instead of clearing it.
        boolean found = false;
        Iterator radioButtonIter = radioButtons.iterator();
        while (radioButtonIter.hasNext()) {
            ORadioButtonInput radioButton = (ORadioButtonInput) radioButtonIter.next();
            String value = radioButton.getValue();
            // Every button carrying this value is checked, so buttons with duplicate values end up
            // checked together.
            if (value.equals(optionValue)) {
                radioButton.setChecked(true);
                found = true;
            }
        }
        // If we found a checked option, uncheck all others...
        if (found) {
            // Unchecking is a second pass that runs only after a match, so a miss never clears the
            // existing choice.
            radioButtonIter = radioButtons.iterator();
            while (radioButtonIter.hasNext()) {
                ORadioButtonInput radioButton = (ORadioButtonInput) radioButtonIter.next();
                String value = radioButton.getValue();
                if (!value.equals(optionValue))
                    radioButton.setChecked(false);
            }
        }
    }
    
    /** Unchecks all options. */
    public void uncheckAll()
    {
        Iterator radioButtonIter = radioButtons.iterator();
        while (radioButtonIter.hasNext()) {
            ORadioButtonInput radioButton = (ORadioButtonInput) radioButtonIter.next();
            radioButton.setChecked(false);
        }
    }
    
    /** 
      * Returns the values of all checked and unchecked options in a List of 
      * String objects.
      * 
      * @return List of all value labels. 
      */
    public List getAllValues()
    {
        // There is one entry per button, in list order, with duplicates kept as they are.
        ArrayList allValues = new ArrayList();
        Iterator radioButtonIter = radioButtons.iterator();
        while (radioButtonIter.hasNext()) {
            ORadioButtonInput radioButton = (ORadioButtonInput) radioButtonIter.next();
            String value = radioButton.getValue();
            allValues.add(value);
        }
        return allValues;
    }
    
    /** 
      * Returns a list of all the radio buttons in this group.
      * <P>
      * This list is unmodifiable. It is only possible to add radio buttons 
      * using the method ORadioGroup.addOption(). This is so that no radio         
      * buttons can "slip through the cracks" regarding
      * notification about the Orchid framework...
      * 
      * @return An unmodifiable list containing all the radio buttons. 
      */
    public List getRadioButtons()
    {
        // This is a read-only view over the live list. Later additions show through it, but
        // callers cannot add or remove buttons past addAndInitChild and discardChild.
        return Collections.unmodifiableList(radioButtons);
    }
    
    /** 
      * Adds a new option to this radio button group at the end of this group.
      * This will be a completely new radio button object with the value defined.
      * 
      * @param label the label of this radio button.
      * @param value The value for this radio button.
      * @return The added radio button.
      * @throws OrchidException 
      */
    public ORadioButtonInput addOption(String label, String value, OrchidContext oc) 
        throws OrchidException
    {
        // Create a new radio button and initialize everything...
        ORadioButtonInput radioButton = new ORadioButtonInput(label, value, getCompoundId());

        // The new button takes the group's current enabled state, so a disabled group stays
        // disabled throughout.
        radioButton.setEnabled(enabled);
        // The button is registered as a child before it joins the list. If addAndInitChild throws,
        // the list is unchanged.
        addAndInitChild(oc, radioButton);
        radioButtons.add(radioButton);
        return radioButton;
    }
    
    /** 
      * Adds a new option to this radio button group in the chosen position.
      * This will be a completely new radio button object with the value defined.
      * 
      * @param index The index of the left radio button input.
      * @param label The label of this radio button.
      * @param value The value for this radio button.
      * @return The added radio button.
      * @throws OrchidException 
      */
    public ORadioButtonInput addOptionAt (int index, String label, 
            String value, OrchidContext oc) throws OrchidException
    {
        // Out-of-range indexes are clamped rather than rejected. With 3 buttons, -2 inserts at 0
        // and 7 appends at position 3.
        if (index < 0)
            index = 0;
        else {
            int numberOfOptions = radioButtons.size();
            if (index > numberOfOptions)
                index = numberOfOptions;
        }
        // Create a new radio button and initialize everything...
        ORadioButtonInput radioButton = 
            new ORadioButtonInput(label, value, getCompoundId());
        radioButton.setEnabled(enabled);
        addAndInitChild(oc, radioButton);
        radioButtons.add(index, radioButton);
        return radioButton;
    }
    
    /** 
      * Removes the requested radio button.
      * 
      * @param index index of the radiobutton that should be removed.
      */
    public void removeOptionAt(int index)
    {
        // Out-of-range indexes are ignored silently.
        if ((index < 0) || (index >= radioButtons.size()))
            return;
        OWidget radioButton = (OWidget) radioButtons.remove(index);
        // A button removed from the list is also discarded as a child, keeping the two in step.
        if (radioButton != null)
            discardChild (radioButton);
    }
    
    
    /** 
      * Adds a whole series of values.
      * 
      * @param labels label array with all the labels.
      * @param values value array with all the values (elements of value arrays
      * at the same position are linked).
      * @throws OrchidException 
      */
    public List addOptions(String[] labels, String[] values, OrchidContext oc) 
        throws OrchidException
    {
        // Only pairs present in both arrays are added, so 4 labels and 2 values give 2 buttons.
        int numberOfOptions = labels.length;
        int numberOfValues = values.length;
        if (numberOfValues < numberOfOptions)
            numberOfOptions = numberOfValues;
        for (int i = 0; i < numberOfOptions; i++) {
            ORadioButtonInput radioButton = 
                    new ORadioButtonInput(labels[i], values[i], getCompoundId());
            radioButton.setEnabled(enabled);
            // Buttons added in a batch also take the group's stylesheet class.
            radioButton.setStylesheetClass(stylesheetClass);
            addAndInitChild(oc, radioButton);
            radioButtons.add(radioButton);
        }
        // Returns the group's own list, not a copy, including buttons added before this call.
        return radioButtons;
    }

    /** 
      * Resets all descendants' previous values and replaces them with the 
      * supplied ones.
      */
    public List setOptions(String[] labels, String[] values, OrchidContext oc) 
        throws OrchidException
    {
        // A fresh list means only the supplied pairs remain in the group's button list afterwards.
        for (ORadioButtonInput radioButton : radioButtons)
            discardChild(radioButton);
        radioButtons = new ArrayList();
        return addOptions(labels, values, oc);
    }
    
    /** 
      * Indicates whether this radio button group is enabled.
      * 
      * @see ORadioGroup#setEnabled
      */
    public boolean isEnabled()
    {
        return enabled;
    }

    
    /**
      * Disables or enables this input.
      *
      * @param enabled Set to <TT>true</TT> to enable this input, set
      * to <TT>false</TT> to disable it.
      *
      * @see ORadioGroup#isEnabled
      */
    public void setEnabled(boolean enabled)
    {
        // The flag is stored as well as pushed down, so buttons added later pick it up.
        this.enabled = enabled;
        
        for (int i = 0; i < radioButtons.size(); i++) {
            OInput radioButton = 
                (OInput)radioButtons.get(i);
            radioButton.setEnabled(enabled);
        }
    }

    /** 
      * Sets tab index of all input buttons inside group.
      *
      * @param index tab index.
      */
    public void setTabIndex(int index)
    {
        // The value is stored for getTabIndex, and only the buttons present now receive it.
        tabIndex = index;
        Iterator iter = radioButtons.iterator();
        while (iter.hasNext()) {
            OInput button = 
                (OInput) iter.next();
            button.setTabIndex(index);
        }
    }
        
    /** 
      * Returns the tab index of group.
      *
      * @return tab index.
      */
    public int getTabIndex()
    {
        return tabIndex;
    }

    /** 
      * Sets the style sheet class of this radio button group.
      * 
      * @param value The name of the style sheet class.
      */
    public void setStylesheetClass(String value)
    {
        // The value is stored so that addOptions can apply it to buttons added later.
        this.stylesheetClass = value;
        
        for (int i = 0; i < radioButtons.size(); i++) {
            OInput radioButton = 
                (OInput)radioButtons.get(i);
            radioButton.setStylesheetClass(value);

        }
    }
    
    /** Returns the value of the style sheet class name attribute of this radio button group. */
    public String getStylesheetClass()
    {
        return stylesheetClass;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        // Each button is wrapped in its own div inside one group div, in list order.
        device.print("<div class=\"cm-radioGroup\">");

        for (ORadioButtonInput b : this.radioButtons) {
            device.print("<div class=\"cm-radioGroupOption\">");
            b.render(oc);
            device.print("</div>");
        }

        device.print("</div>");
    }
}
