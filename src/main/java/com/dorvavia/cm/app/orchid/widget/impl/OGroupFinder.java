/*
 * Shows a labeled text field and a search button in a two-row table, and makes pressing Enter in
 * the field click the button in the browser. initSelf creates both children, so it must run before
 * localRender or the getters. Other widgets use the getters to read the query text and to attach
 * submit listeners to the button.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OGroupFinder extends OExtendedWidgetBase
{       
    private OTextInput searchField;
    private OSubmitButton search;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        searchField = new OTextInput();
        addAndInitChild(oc, searchField);
        
        search = new OSubmitButton();
        addAndInitChild(oc, search);
        
        search.setLabel(LocaleUtil.format("cm.label.Search", 
                                          oc.getMessageBundle()));
        
        // The key handler finds the button by its JS element id plus "_button", so it depends on
        // the submit button rendering an element with that id. It also calls a page-level isEnter
        // function.
        searchField.setOnKeyPress("if (isEnter(event)) " + search.getJSElementId() + "_button.click();");
    }        
    
    public OTextInput getSearchField() {
        return searchField;
    }
    
    public OSubmitButton getSearchButton() {
        return search;
    }
    
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();             
        // The first row pairs the localized group-name label with the field, and the second row
        // spans both columns for the button.
        device.println("<table><tr><td>");
        device.printLocalized("cm.widget.GroupFinder.GroupName");
        device.println("</td><td>");
        searchField.render(oc);        
        device.println("</td></tr>");
        device.println("<tr><td colspan ='2'>");
        search.render(oc);        
        device.println("</td></tr></table>");        
    }
}
