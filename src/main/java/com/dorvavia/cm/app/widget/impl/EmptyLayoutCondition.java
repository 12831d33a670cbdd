/*
 * LayoutCondition whose isHidden answers false for every widget, so layouts using it always stay
 * visible.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.widget.LayoutCondition;
import com.dorvavia.cm.app.widget.OLayoutWidget;

/**
 * Layout condition that never hides a layout widget.
 */
public class EmptyLayoutCondition implements LayoutCondition
{
    /**
     * Shared instance; the class holds no state.
     */
    public static final LayoutCondition instance = new EmptyLayoutCondition();

    @Override
    public boolean isHidden(OLayoutWidget layoutWidget)
    {
        return false;
    }
}
