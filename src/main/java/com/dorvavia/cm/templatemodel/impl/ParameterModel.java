/*
 * Parameter model holding a single string value; copy sets that value on a new instance and hands
 * it to the superclass copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

public class ParameterModel extends ParameterBase
{
    private String value;

    public ParameterModel copy()
    {
        ParameterModel pm = new ParameterModel();

        pm.value = this.value;

        super.copyData(pm);

        return pm;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
