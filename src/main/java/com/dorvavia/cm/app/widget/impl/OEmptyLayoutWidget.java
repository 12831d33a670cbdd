/*
 * Adds nothing to OLayoutWidget except a public no-argument constructor.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.widget.OLayoutWidget;

public class OEmptyLayoutWidget extends OLayoutWidget
{
    public OEmptyLayoutWidget()
    {
    }
}
