/*
 * Common base for the three selector styles: each subclass reports one of the int type codes and
 * whether several selections are allowed.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.type;

import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.client.CMException;

public abstract class SelectorTypePolicy extends FormBasePolicy
{
    /**
     * Type codes returned by getType; validators test for SELECT_BOX before casting to
     * SelectBoxPolicy.
     */
    public static final int SELECT_BOX = 0;
    public static final int CHECK_BOXES = 1;
    public static final int RADIO_BUTTONS = 2;

    public abstract boolean isMultipleSelectAllowed() throws CMException;

    public abstract int getType();
}
