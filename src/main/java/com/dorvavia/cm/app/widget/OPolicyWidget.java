/*
 * Joins PolicyWidget and OWidget into one type for Orchid policy widgets and defines the
 * CONTEXT_NAME constant.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface OPolicyWidget
    extends PolicyWidget, OWidget
{
    public static final String CONTEXT_NAME = "orchid";
}
