package com.dorvavia.cm.app.formbuilder.field.group;

/**
 * Interface that represents a particular html tag of html divider that
 * a Group Policy can interact with.
 */
public interface Group
{
    /**
     * Returns a start html tag or divider or what has been set.
     */
    public String getStartTag();

    /**
     * Returns an end html tag or divider.
     */
    public String getEndTag();
}
