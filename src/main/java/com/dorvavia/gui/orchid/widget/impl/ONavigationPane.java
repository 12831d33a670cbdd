/*
 * Marker interface extending OPane without adding any members.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.widget.OPane;

public interface ONavigationPane
    extends OPane
{
}
