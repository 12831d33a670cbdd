/*
 * Parameter model holding a list of content ids; copy gives the new instance the same list object,
 * so both share one list, then calls the superclass copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.ContentId;

import java.util.ArrayList;
import java.util.List;

public class IdParameterListModel extends ParameterBase
{
    private List<ContentId> idParameterList = new ArrayList<ContentId>();

    public IdParameterListModel copy()
    {
        IdParameterListModel iplm = new IdParameterListModel();

        iplm.idParameterList = this.idParameterList;

        super.copyData(iplm);
        return iplm;
    }

    public List<ContentId> getIdParameterList()
    {
        return idParameterList;
    }
}
