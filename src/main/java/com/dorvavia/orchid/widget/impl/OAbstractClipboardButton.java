package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

/**
 * Completes the abstract JavaScript button with setup for clipboard buttons.
 */
public abstract class OAbstractClipboardButton
    extends OAbstractJSButton
{
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);
        
        setStylesheetClass("clipboard " + getStylesheetClass());
    }
}
