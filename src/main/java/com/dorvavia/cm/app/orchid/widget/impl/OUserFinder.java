/*
 * Groups a user name text field, an "include all users" checkbox and a Search button into one form
 * block, rendered as a small two-column table. Owners read the inputs through the getters and
 * attach their own listeners to the search button. Pressing Enter in the text field clicks that
 * button in the browser.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OUserFinder extends OWidgetBase
{
    private OCheckbox includeAllUsers;
    private OTextInput searchField;
    private OSubmitButton search;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        includeAllUsers = new OCheckbox();
        addAndInitChild(oc, includeAllUsers);
        
        searchField = new OTextInput();
        addAndInitChild(oc, searchField);

        search = new OSubmitButton();
        addAndInitChild(oc, search);
        search.setLabel(LocaleUtil.format("cm.label.Search", oc.getMessageBundle()));
        
        // The key handler clicks the element named by the button's JS id plus "_button" when
        // isEnter accepts the key event.
        searchField.setOnKeyPress("if (isEnter(event)) " 
        		+ search.getJSElementId() + "_button.click();");
    }

    public OTextInput getSearchField()
    {
        return searchField;
    }

    public OCheckbox getIncludeAllUsers()
    {
        return includeAllUsers;
    }

    public OSubmitButton getSearchButton()
    {
        return search;
    }

    @Override
    public void localRender(OrchidContext oc)
            throws OrchidException, IOException {

        Device device = oc.getDevice();
        
        // Each input sits in its own row, with a localized label in the left cell.
        device.println("<table><tr><td>");
        device.printLocalized("cm.widget.UserFinder.UserName");
        device.println("</td><td>");
        searchField.render(oc);
        device.println("</td></tr>");
        
        device.println("<tr><td>");
        device.printLocalized("cm.widget.UserFinder.includeAllUsers");
        device.println("</td><td>");
        includeAllUsers.render(oc);
        device.println("</td></tr>");
        
        // The button row spans both columns.
        device.println("<tr><td colspan ='2'>");
        search.render(oc);
        device.println("</td></tr></table>");
    }

}
