package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A widget class for the <B>&lt;select&gt;</B> form input element.
 * <P>
 * A widget implementation for the Orchid Widgets API. Represents a combobox 
 * or multi-select list.
 * <P>
 * The select element can be either a combo box or a multi-select list. A combo box
 * allows the user to make one selection, while a multi-select list allows the
 * user to make several. A combo box is selected with size = -1. A multi-select list 
 * size is the number of options visible in the select window. In both cases,
 * the selected option is specified with setValue() or setValues().
 * <P>
 * The selected options can be retrieved with the getValues() method either in 
 * their string representation or as original objects with the 
 * getSelectedObjectValues() method. 
 * <P>
 * If this select element is a combo box, this method will return a one element
 * String array with the value of the selected option, which may be 
 * <TT>null</TT>.
 *
 */
@PublicApi
public class OSelect extends OValueWidgetImpl
{
    protected ArrayList options;
    protected boolean multiValued;
    protected int size;

    private HashMap objectValues;
    private boolean enabled = true;    // render as read-only or editable
    private String title = null;    // window contents tooltip
    private String stylesheetClass = null;
    private char accessKey;
    private int tabIndex = 0;
    private String onBlur = null;
    private String onClick = null;
    private String onDblClick = null;
    private String onMouseDown = null;
    private String onMouseUp = null;
    private String onMouseOver = null;
    private String onMouseOut = null;
    private String onMouseMove = null;
    private String onKeyPress = null;
    private String onKeyUp = null;
    private String onKeyDown = null;
    private String onFocus = null;
    private String onChange = null;
    private LinkedHashMap extraAttributeMap;

    /** Creates a new OSelect object. */
    public OSelect()
    {
        this(-1);
    }

    /** 
      * Creates a new OSelect object of the defined size. If size <=0, the select 
      * element will be a combo box. If the size is explicitly set to one, the 
      * select will be an ordinary scrolling selection.
      * 
      * @param size - the size of this select element.
      */
    public OSelect(int size)
    {
        objectValues = new HashMap();
        options = new ArrayList();
        multiValued = false;
        setValue(null);
        this.size = size;
    }

    /** Indicates whether this select box is configured as multi-valued. */
    public boolean isMultiValued()
    {
        return multiValued;
    }

    /**
     * Specifies whether this is a multi-valued select, or a single-valued 
     * combo box.
     */
    public void setMultiValued(boolean multiValued)
    {
        this.multiValued = multiValued;
    }

    /**
     * Sets the tooltip title of window contents.
     */
    public void setTitle(String value)
    {
        this.title = value;
    }

    /**
     * Returns the current tooltip title of window contents.
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Enables/disables the select.
     */
    public void setEnabled(boolean _enabled)
    {
        this.enabled = _enabled;
    }

    /**
     * Returns the current enable/disabled status.
     */
    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    public char getAccessKey()
    {
        return accessKey;
    }

    public void setAccessKey(char key)
    {
        this.accessKey = key;
    }
    
    /**
     * Sets the tab index used for keyboard navigation.
     */
    public void setTabIndex(int _tabIndex)
    {
        this.tabIndex = _tabIndex;
    }

    /**
     * Returns the tab index used for keyboard navigation.
     */
    public int getTabIndex()
    {
        return this.tabIndex;
    }


    /**
     * Generates the HTML code containing the various HTML attributes (title, 
     * accesskey, enabled, readonly, tabindex, style... and event declarations) 
     * supported for this input.
     * <P>
     * Useful if a special widget implementation wishes to define its own 
     * local render method.
     * 
     * @return A string representation of the HTML attributes.
     */
    public String getAttributesString()
    {
        StringBuffer attributes = new StringBuffer();
        if (getTitle() != null)
            attributes.append(" title='" + getTitle().replace("'", "&#39;") + "'");
        if (!isEnabled())
            attributes.append(" disabled='disabled'");
        if (getStylesheetClass() != null)
            attributes.append(" class='" + getStylesheetClass() + "'");
        if (getAccessKey() != '\u0000')
            attributes.append(" accesskey='" + getAccessKey() + "'");
        if (getTabIndex() != 0)
            attributes.append(" tabindex='" + getTabIndex() + "'");
        if (getOnBlur() != null)
            attributes.append(" onblur='" + getOnBlur() + "'");
        if (getOnFocus() != null)
            attributes.append(" onfocus='" + getOnFocus() + "'");
        if (getOnClick() != null)
            attributes.append(" onclick='" + getOnClick() + "'");
        if (getOnDblClick() != null)
            attributes.append(" ondblclick='" + getOnDblClick() + "'");
        if (getOnKeyPress() != null)
            attributes.append(" onkeypress='" + getOnKeyPress() + "'");
        if (getOnKeyUp() != null)
            attributes.append(" onkeyup='" + getOnKeyUp() + "'");
        if (getOnKeyDown() != null)
            attributes.append(" onkeydown='" + getOnKeyDown() + "'");
        if (getOnMouseUp() != null)
            attributes.append(" onmouseup='" + getOnMouseUp() + "'");
        if (getOnMouseDown() != null)
            attributes.append(" onmousedown='" + getOnMouseDown() + "'");
        if (getOnMouseOver() != null)
            attributes.append(" onmouseover='" + getOnMouseOver() + "'");
        if (getOnMouseOut() != null)
            attributes.append(" onmouseout='" + getOnMouseOut() + "'");
        if (getOnMouseMove() != null)
            attributes.append(" onmousemove='" + getOnMouseMove() + "'");
        if (getOnChange() != null)
            attributes.append(" onchange='" + getOnChange() + "'");
        if (extraAttributeMap != null) {
            Iterator iter = extraAttributeMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                attributes.append(" " + key + "='" + extraAttributeMap.get(key) + "'");
            }
        }
        return attributes.toString();
    }


    /** This method provides the local render implementation. */
    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        CharConv cc = new CharConv();
        Device device = oc.getDevice();
        
        device.println("<script type='text/javascript'>$(document).ready(function() { $('#" + getName() + "')" + 
        		".keydown(function(event) { if (event.keyCode == 27) { $(this).blur(); event.stopPropagation();}})});</script>");
        
        HashSet selectedValues = (HashSet)addSelectedValuesToCollection(new HashSet());
            
        device.print("<select name='" + getName() + "'");
        if (multiValued)
            device.print(" multiple='" + multiValued + "'");
        if (size > 0)
            device.print(" size='" + size + "'");
        device.print (" id='" + getName() + "'");
        device.print(getAttributesString());
        device.println(">");

        Iterator optionsIter = options.iterator();
        
        while (optionsIter.hasNext()) {
            Option option = (Option) optionsIter.next();
            if (option != null) {
                String optionLabel = option.getLabel();
                String optionValue = option.getValue();
                String optionTitle = option.getTitle();
                device.print("<option " +
                             "value=\"" +
                             cc.toHTML(optionValue) +
                             "\"");
                if (optionValue != null && selectedValues.contains(optionValue))
                    device.print(" selected='selected'");
                if (optionTitle != null) {
                    device.print(" title=\"" + cc.toHTML(optionTitle) + "\"");
                }
                if (option.getStylesheetClass() != null || option.getIcon() != null) {
                    device.print(" class=\"");
                    if (option.getStylesheetClass() != null)
                        device.print(option.getStylesheetClass());
                    if (option.getIcon() != null) {
                        if (option.getStylesheetClass() != null)
                            device.print(" ");
                        device.print("icon-menu");
                    }
                    device.print("\"");
                    if (option.getIcon() != null) {
                        device.print(" style=\"background-image:url(" + option.getIcon() + ");\" ");
                    }
                }
                device.println(">" + cc.toHTML(optionLabel) + "</option>");
            }
        }
        device.println("</select>");
    }

    /** Return size configured for this select */
    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
    
    /** Returns the number of options managed by this select element. */
    public int getNumberOfOptions()
    {
        return options.size();
    }

    /** Same as getNumberOfOptions(). */
    public int getNoOfOptions()
    {
        return getNumberOfOptions();
    }

    /** 
      * Returns a list with all String values defined for the options of this 
      * select element. The values in the list are in the same order as the 
      * options.
      * 
      * @return A list with all the values in this select.
      */
    public List getAllValues()
    {
        ArrayList allValues = new ArrayList();
        Iterator optionsIter = options.iterator();
        while (optionsIter.hasNext()) {
            Option option = (Option) optionsIter.next();
            String value = option.getValue();
            allValues.add(value);
        }
        return allValues;
    }

    /** 
      * Returns a list with all object values defined for the options of the 
      * select element. The values in the list are in the same order as the options. 
      * Options without an object value give a <TT>null</TT> element.
      * 
      * @return A list with all the object values in this select.
      */
    public List getAllObjectValues()
    {
        ArrayList allValues = new ArrayList();
        Iterator optionsIter = options.iterator();
        while (optionsIter.hasNext()) {
            Option option = (Option) optionsIter.next();
            String value = option.getValue();
            allValues.add(this.objectValues.get(value));
        }
        return allValues;
    }

    /** Returns the currently selected value of a single select. */
    public String getSelectedValue()
    {
        return getValue();
    }

    /** Returns the currently selected label of a single select. */
    public String getSelectedLabel()
    {
        String selectedValue = getValue();
        if (selectedValue != null) {
            Iterator optionsIter = options.iterator();
            while (optionsIter.hasNext()) {
                Option option = (Option) optionsIter.next();
                if (option != null) {
                    String optionValue = option.getValue();
                    if (selectedValue.equals(optionValue))
                        return option.getLabel();
                }
            }
        }
        return null;
    }

    /** 
      * Returns the currently selected object value of a single select. 
      * Returns null if the value is not set or if the option value's set doesn't 
      * contain any corresponding object value.
      */
    public Object getSelectedObjectValue()
    {
        return this.objectValues.get(getValue());
    }
    
    /** 
      * Sets the current selection of a single select, by specifying the value to 
      * be selected. If the value doesn't exist in the value set, the selection 
      * will become empty.
      */
    public void setSelectedValue(String value)
    {
        setValue(value);
    }

    /** 
      * Returns the currently selected string values of a multi-select. A 
      * single-select will return a list with a single element, while value(s) 
      * not set will return an empty list.
      */
    public List getSelectedValues()
    {
        return (List) addSelectedValuesToCollection(new ArrayList());
    }

    /** 
      * Returns the currently selected object values of a multi-select. As in 
      * the single select case, a value not existing in the value set, will not 
      * show in the selection.
      */
    public List getSelectedObjectValues()
    {
        return (List) addSelectedObjectValuesToCollection(new ArrayList());
    }

    /** 
      * Sets the current selection of a multi-select or single-select list, by 
      * specifying a list with values to be selected. If this value list is empty, 
      * then the selection is cleared. Values which 
      * don't exist in the value set, will not show in the selection.
      */
    public void setSelectedValues(List values)
    {
        int numberOfValues = values.size();
        if (numberOfValues == 0) {
            this.setValue (null);
            return;
        }
        if (numberOfValues == 1) {
            this.setValue ((String) values.get(0));
            return;
        }
        
        String[] valueArray = new String[numberOfValues];
        Iterator iter = values.iterator();
        int i = 0;
        while (i < numberOfValues && iter.hasNext())
            valueArray[i++] = (String) iter.next();
        setValues(valueArray);
    }

    /** 
      * Adds an option, consisting of the supplied Option object, to the end of 
      * the value set.
      * 
      * @param option The Option object to add.
      */
    public void addOption(Option option)
    {
        options.add(option);
    }
    
    /** 
      * Adds an option, consisting of label and value, to the end of the value set
      * 
      * @param label The option label to add.
      * @param value The option value to add.
      */
    public void addOption(String label, String value)
    {
        options.add(new Option(label, value));
    }
    
    /** 
      * Adds an option, consisting of a label, a string value and an optional object 
      * value, to the end of the value set.
      * 
      * @param label The option label to add.
      * @param value The option string value to add.
      * @param objValue The option object value to add.
      */
    public void addOption(String label, String value, Object objValue)
    {
        options.add(new Option(label, value, objValue));
    }
    
    /** 
      * Adds an option, consisting of a label, an icon, a string value 
      * and an optional object value, to the end of the value set.
      *
      * @param label The option label to add.
      * @param value The option string value to add.
      * @param objValue The option object value to add.
      * @param icon The option icon to add.
      */
    public void addOption(String label, String value, Object objValue, String icon)
    {
        options.add(new Option(label, value, objValue, icon));
    }
    
    /**
     * Change the contents string in this option
     *
     * @param newLabel The new option label.
     * @param value The value of the option to relabel.
     */
    public void relabelOption(String newLabel, String value)
    {
        for (int i = 0; i < options.size(); i++) {
            Option option = (Option)options.get(i);
            if (value.equals(option.getValue())) {
                option.setLabel(newLabel);
                return;
            }
        }
    }

    /** 
      * Adds an option, consisting of label and value, in the chosen position.
      * <P>
      * This method is used if there is no object value to be defined.
      * 
      * @param index Position where this option should appear.     
      * @param label The option label to add.
      * @param value The option value to add.
      */
    public void addOptionAt(int index, String label, String value)
    {
        addOptionAt(index, label, value, null);
    }
    
    /** 
      * Adds an option, consisting of a label, a string value and an optional object 
      * value, in the chosen position.
      * 
      * @param index Position where this option should appear.
      * @param label The option label to add.
      * @param value The option string value to add.
      * @param objValue The option object value to add.
      */
    public void addOptionAt(int index, String label, String value, Object objValue)
    {
        if (index < 0)
            index = 0;
        else {
            int numberOfOptions = options.size();
            if (index > numberOfOptions)
                index = numberOfOptions;
        }
        options.add(index, new Option(label, value, objValue));
    }

    /** 
      * Removes the requested option.
      * 
      * @param index Index of the option to be removed.
      */
    public void removeOptionAt(int index)
    {
        if (index < 0 || index >= options.size())
            return;
        options.remove(index);
    }
    
    /** 
      * Removes the requested option.
      * 
      * @param value Value of the option that is to be removed.
      */
    public void removeOptionByValue(String value)
    {
        if (value == null) return;
        Iterator optionsIter = options.iterator();
        while (optionsIter.hasNext()) {
            Option option = (Option) optionsIter.next();
            if (option != null) {
                String optionValue = option.getValue();
                if (value.equals(optionValue))
                    optionsIter.remove();
            }
        }
    }

    /** 
      * Removes all options with the supplied label.
      * 
      * @param label Label of the option that is to be removed.
      */
    public void removeOptionByLabel(String label)
    {
        if (label == null) return;
        Iterator optionsIter = options.iterator();
        while (optionsIter.hasNext()) {
            Option option = (Option) optionsIter.next();
            if (option != null) {
                String optionLabel = option.getLabel();
                if (label.equals(optionLabel))
                    optionsIter.remove();
            }
        }
    }

    /** 
      * Adds a whole series of options, without object values.
      * <P>
      * The size of the arrays need not be the same. If the value array length > 
      * the label array length, the remaining values will be ignored. If the 
      * value array length < the label array length, the remaining labels will 
      * be ignored.
      * 
      * @param labels Array with all the labels.
      * @param values Array with all the values.
      */
    public void addOptions(String[] labels, String[] values)
    {
        addOptions(labels, values, new Object[labels.length]);
    }
    
    /** 
      * Adds a whole series of options.
      * 
      * @param labels Array with all the labels.
      * @param values Array with all the values.
      * @param objValues Array with all the object values.
      */
    public void addOptions(String[] labels, String[] values, Object[] objValues)
    {
        int numberOfLabels = labels.length;
        int numberOfValues = values.length;
        int numberOfObjValues = objValues.length;
        int numberOfOptions = Math.min(numberOfLabels, 
                                       Math.min(numberOfValues, numberOfObjValues));
        for (int i = 0; i < numberOfOptions; i++)
            options.add(new Option(labels[i], values[i], objValues[i]));
    }

    /** 
      * Returns all labels and values defined for the options of this 
      * select element. The entries are in the same order as the 
      * options.
      * 
      * @return An array of label and value pairs in this select.
      */
    public String[][] getOptions()
    {
        String[][] optionArray = new String[options.size()][2];
        for (int i = 0; i < options.size(); i++) {
            optionArray[i][0] = ((Option) options.get(i)).getLabel();
            optionArray[i][1] = ((Option) options.get(i)).getValue();
        }
        return optionArray;
    }

    /** 
      * Removes all previous descendants and replaces them with the supplied ones.
      */
    public void setOptions(String[] labels, String[] values)
    {
        options = new ArrayList();
        addOptions(labels, values);
    }
        
    /** 
      * Removes all previous options and replaces them with the supplied ones.
      */
    public void setOptions(String[] labels, String[] values, Object[] objValues)
    {
        options = new ArrayList();
        addOptions(labels, values, objValues);
    }

    /** 
      * Adds all the option element string values, which are in a selected state, to 
      * the supplied collection. If there are no selected elements, this collection             
      * will be empty.
      * 
      * @return the supplied collection with possibly added element.
      */
    protected Collection addSelectedValuesToCollection(Collection collection)
    {
        String[] valueArray = getValues();
        if (valueArray == null)
            return collection;
            
        int numberOfSelectedValues = valueArray.length;
        for (int i = 0; i < numberOfSelectedValues; i++)
            collection.add(valueArray[i]);
        return collection;
    }

    /** 
      * Adds all the object values of the selected options to the supplied 
      * collection. If there are no selected elements, the collection will remain 
      * unchanged.
      * 
      * @return The supplied collection object.
      */
    protected Collection addSelectedObjectValuesToCollection(Collection collection)
    {
        String[] valueArray = getValues();
        if (valueArray == null)
            return collection;
        
        int numberOfSelectedValues = valueArray.length;
        for (int i = 0; i < numberOfSelectedValues; i++)
            collection.add(this.objectValues.get(valueArray[i]));
        return collection;
    }
    
    /** Causes the contained options to be cleared. */
    public void clearOptions()
    {
        options = new ArrayList();
    }
    
    /** 
      * Sets the style sheet class of this select element.
      * 
      * @param value The name of the style sheet class.
      */
    public void setStylesheetClass(String value)
    {
        this.stylesheetClass = value;
    }
    
    /** Returns the value of the style sheet class name attribute of this select element. */
    public String getStylesheetClass()
    {
        return stylesheetClass;
    }
    
    /** Sorts all the options on label. */
    public void sortOptionsByLabel()
    {
        Collections.sort(options);
    }

    public String getOnBlur() { return onBlur; }
    public void setOnBlur(String value) { onBlur = value; }

    public String getOnFocus() { return onFocus; }
    public void setOnFocus(String value) { onFocus = value; }

    public String getOnKeyPress() { return onKeyPress; }
    public void setOnKeyPress(String value) { onKeyPress = value; }

    public String getOnKeyUp() { return onKeyUp; }
    public void setOnKeyUp(String value) { onKeyUp = value; }

    public String getOnKeyDown() { return onKeyDown; }
    public void setOnKeyDown(String value) { onKeyDown = value; }

    public String getOnClick() { return onClick; }
    public void setOnClick(String value) { onClick = value; }

    public String getOnDblClick() { return onDblClick; }
    public void setOnDblClick(String value) { onDblClick = value; }

    public String getOnMouseDown() { return onMouseDown; }
    public void setOnMouseDown(String value) { onMouseDown = value; }

    public String getOnMouseUp() { return onMouseUp; }
    public void setOnMouseUp(String value) { onMouseUp = value; }
    
    public String getOnMouseOver() { return onMouseOver; }
    public void setOnMouseOver(String value) { onMouseOver = value; }

    public String getOnMouseOut() { return onMouseOut; }
    public void setOnMouseOut(String value) { onMouseOut = value; }

    public String getOnMouseMove() { return onMouseMove; }
    public void setOnMouseMove(String value) { onMouseMove = value; }

    public String getOnChange() { return onChange; }
    public void setOnChange(String value) { this.onChange = value; }

    /**
     * Arbitrary attributes can be used by calling this method.
     * The attributes will be output with the rendered element.
     */
    public void setExtraAttribute(String key, String value)
    {
        if (extraAttributeMap == null)
            extraAttributeMap = new LinkedHashMap();
        extraAttributeMap.put(key, value);

    }

    public String getExtraAttribute(String key)
    {
        if (extraAttributeMap != null) {
            return (String)extraAttributeMap.get(key);
        } else {
            return null;
        }

    }
                

    /**
      * Orchid Widget Library select option object. Is used by OSelect, but can 
      * also be handled separately.
      */
    public class Option implements Comparable
    {
        private String label;
        private String value;
        private String title;
        private String icon;
        private String stylesheetClass;

        /** Creates and initializes an Option object. */
        public Option(String label, String value)
        {
            this.label = label;
            this.value = value;
        }
        
        public Option(String label, String value, Object objValue)
        {
            this(label, value);
            if (objValue != null)
                objectValues.put(value, objValue);
        }

        public Option(String label, String value, Object objValue, String icon)
        {
            this(label, value, objValue);
            if (icon != null)
                this.icon = icon;
        }

        public String getLabel()
        {
            return this.label;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public String getValue()
        {
            return this.value;
        }

        /** Returns the object value of this option. */
        public Object getObjectValue()
        {
            return objectValues.get(value);
        }

        public String getStylesheetClass()
        {
            return stylesheetClass;
        }

        public void setStylesheetClass(String stylesheetClass)
        {
            this.stylesheetClass = stylesheetClass;
        }

        @Override
        public int compareTo(Object o)
        {
            if (o instanceof Option) {
                String s = ((Option)o).getLabel();
                return label.compareTo(s);
            } else {
                return 0;
            }
        }

        public String getIcon()
        {
            return icon;
        }

        public void setIcon(String icon)
        {
            this.icon = icon;
        }
    }
}
