package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

/**
 * Localizes text using the message bundle of the given context.
 */
public class Localizer
{
    /**
     * Formats the source text with the context's message bundle through LocaleUtil.
     */
    public String localize(OrchidContext oc, String source)
    {
    	return LocaleUtil.format(source, oc.getMessageBundle());

    }
}
