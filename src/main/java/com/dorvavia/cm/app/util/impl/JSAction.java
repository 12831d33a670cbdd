package com.dorvavia.cm.app.util.impl;

import java.io.Serializable;

/**
 * A menu action: a label and the JavaScript function definition it runs. Kept in ContentInfo.
 */
public class JSAction implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String label;
    private String function;

    public JSAction(String label, String function)
    {
        this.label = label;
        this.function = function;
    }

    public String getLabel()
    {
        return label;
    }

    public String getFunction()
    {
        return function;
    }
}
