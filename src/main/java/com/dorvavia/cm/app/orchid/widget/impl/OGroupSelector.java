/*
 * Combines a group finder with a select list of matching groups, and leaves searching, filtering
 * and paging to a GroupFinderModel. A search submit calls update, which reruns the model query
 * with the field text. Then update either fills the group list directly or, when the model pages
 * its results, fills an interval list with page names. In the paged case preRender refills the
 * group list from the page picked in the interval list, whose change submits the form. The model
 * is created in initSelf, so addGroupFilter and getSelectedGroup need initSelf to have run first.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.GroupFinderModel;
import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.util.GroupFilter;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.List;

/**
 * this widget makes it possible to spawn a group finder search and a select-list
 * for resulting groups
 * this widget paginates groups 
 */
public class OGroupSelector extends OWidgetBase
{       
    private OGroupFinder groupFinder;    
    private OSelect groupSelect;
    private OSelect intervalSelect;
    
    /**
     * this class handle all search queries and manipulation of the found groups
     */
    private GroupFinderModel model;
    
    
    public OGroupSelector()
    {
    }        
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        // The model must be initialized here, because the update call at the end of initSelf
        // queries it.
        model = new GroupFinderModel();        
        model.init(oc);

        groupFinder = new OGroupFinder();
        addAndInitChild(oc, groupFinder);                

        OSubmitButton searchButton = groupFinder.getSearchButton();        
        
        // Each search submit rebuilds the lists from the current field text through update.
        searchButton.addSubmitListener(new WidgetEventListener() {

            public void processEvent(OrchidContext oc, OrchidEvent oe) {
                update();                
            }            
        });
        
        groupSelect = new OSelect();
        addAndInitChild(oc, groupSelect);
        // A size of 10 renders the group list as a box showing ten rows rather than a drop-down.
        groupSelect.setSize(10);
        groupSelect.setStylesheetClass("groupSelect");        
        
        intervalSelect = new OSelect();
        addAndInitChild(oc, intervalSelect);        
        // Changing the page submits the form, so the next preRender reads the new interval value
        // and shows that page's groups.
        intervalSelect.setOnChange("sendForm();");        
        
        // Fills the lists once at start from the search field's initial text, before any submit.
        update();        
    }    
    
    protected void update()
    {        
        model.findGroupIds(groupFinder.getSearchField().getText());        
        
        // update the select lists either group or interval names
        if (!model.useIntervalSelect()) {
            
            groupSelect.clearOptions();            
            // Clearing the interval selection makes a later paged result start at page 0, because
            // preRender then fails to parse the value and falls back to 0.
            intervalSelect.setSelectedValue(null);
            
            List groupInfos = model.getGroupsList(); 
            for (int i = 0; i < groupInfos.size(); i++) {                        
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);                
                groupSelect.addOption(groupInfo.getName(), 
                                      groupInfo.getGroupId().getPrincipalIdString());
            }
            
        } else {
            
            // Only the page names are rebuilt here; the group list for the chosen page is filled
            // in preRender.
            intervalSelect.clearOptions();
            
            List pageNames = model.getPageNames();            
            for (int i = 0; i < pageNames.size(); i++) {
                // Option values are page indexes as strings, so the third page name gets "2",
                // which preRender parses back into the page to load.
                intervalSelect.addOption((String)pageNames.get(i), "" + i);
            }
        }
    } 
        
    public GroupInfo getSelectedGroup()
    {
        // The option value is the group's principal id string, set in update or preRender. It is
        // turned back into an id and looked up without the model's filters.
        String GroupIdStr = groupSelect.getValue();        
        return model.getGroupInfoUnfiltered(model.getGroupIdFromString(GroupIdStr));
    }
    
    public void addGroupFilter(GroupFilter filter)
    {
        model.addFilter(filter);
    }        
    
    public void preRender(OrchidContext oc)
    {
        if (model.useIntervalSelect()) {
            groupSelect.clearOptions();
            
            int page = 0;
            try {
                // A null or non-numeric interval value leaves page at 0, so the first page is
                // shown.
                page = Integer.parseInt(intervalSelect.getValue());
            } catch (NumberFormatException nfe) {
                // no-op 
            }
            
            List groupInfos = model.getGroupsList(page);
            
            for (int i = 0; i < groupInfos.size(); i++) {                        
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);                
                groupSelect.addOption(groupInfo.getName(), groupInfo.getGroupId().getPrincipalIdString());
            }
        }        
    }
    
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();             
        
        device.println("<fieldset class='groupSelect'><h2>");
        device.printLocalized("cm.widget.GroupFinder.SearchGroup");
        device.println("</h2>");

        groupFinder.render(oc);               

        device.println("<br />");
                                 
        // The interval list is only output when the model pages its results, matching what update
        // filled.
        if (model.useIntervalSelect()) {            
            
            intervalSelect.render(oc);
            device.println("<br />");            
        } 
        
        groupSelect.render(oc);
        
        device.println("</fieldset>");
    }    
}
