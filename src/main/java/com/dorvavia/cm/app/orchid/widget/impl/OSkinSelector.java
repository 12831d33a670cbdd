/*
 * Lets the user pick a skin from the names the context's path handler reports, using each name as
 * both label and value and preselecting the current skin. updateSkinName writes the chosen name
 * back to the path handler saved during initSelf, so initSelf must run first.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.PathHandler;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;

/**
 * A simple skin selector.
 */
public class OSkinSelector extends OWidgetBase
{
    protected OSelect skinSelect;
    private PathHandler pathHandler;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        skinSelect = new OSelect();

        addAndInitChild(oc, skinSelect);

        String[] skinNames = oc.getPathHandler().getAvailableSkinNames();

        // If no names are available, the select stays empty.
        if (skinNames != null)
        {
            skinSelect.addOptions(skinNames, skinNames);
        }

        String defaultSkin = oc.getPathHandler().getSkinName();

        if (defaultSkin != null)
        {
            skinSelect.setSelectedValue(defaultSkin);
        }
        
        this.pathHandler = oc.getPathHandler();
    }

    public void setSelectedSkinName(String skinName)
    {
        skinSelect.setSelectedValue(skinName);
    }
    
    public String getSelectedSkinName()
    {
        return skinSelect.getSelectedValue();
    }

    public OSelect getSkinSelect()
    {
        return skinSelect;
    }
    
    public void updateSkinName()
    {
        this.pathHandler.setSkinName(this.getSelectedSkinName());
    }
}
