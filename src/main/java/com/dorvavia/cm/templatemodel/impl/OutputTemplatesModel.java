/*
 * Holds a mode and a list of output template content ids for it; copy gives the new instance the
 * same mode string and the same list object, so both share one list.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.ContentId;

import java.util.ArrayList;
import java.util.List;

public class OutputTemplatesModel
{
    private List<ContentId> outputTemplateIdList = new ArrayList<ContentId>();

    private String mode;

    public OutputTemplatesModel copy()
    {
        OutputTemplatesModel otm = new OutputTemplatesModel();

        otm.mode = this.mode;

        otm.outputTemplateIdList = this.outputTemplateIdList;

        return otm;
    }

    public List<ContentId> getOutputTemplateIdList()
    {
        return outputTemplateIdList;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public String getMode()
    {
        return mode;
    }
}
