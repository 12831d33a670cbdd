package com.dorvavia.cm.templatemodel.impl;

/**
 * The name shared by the parameter models of a template.
 */
public abstract class ParameterBase
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Copies the data kept here into the given copy.
     */
    protected void copyData(ParameterBase copy)
    {
        copy.name = this.name;
    }
}
