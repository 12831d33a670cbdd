package com.dorvavia.cm.app.desktop.widget.impl;

/**
 * Tells whether the desktop was newly created in the current request.
 */
public interface MyDesktopNewlyCreatedChecker
{
    /**
     * True only when the current request created the desktop.
     */
    public boolean isMyDesktopNewlyCreated();
}
