package com.dorvavia.cm.xml.parsing.impl.bootstrap;

/**
 * A component or content reference of bootstrap content: group, name and value.
 */
public class BootstrapValue
{
    public final String group;
    public final String name;
    public final String value;

    public BootstrapValue(String group, String name, String value)
    {
        this.group = group;
        this.name = name;
        this.value = value;
    }
}
