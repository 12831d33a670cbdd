/*
 * Exposes a single selected integer through getSelectedValue.
 */
package com.dorvavia.siteengine.field.model;

public interface IntegerSelectable
{
    public int getSelectedValue();
}
