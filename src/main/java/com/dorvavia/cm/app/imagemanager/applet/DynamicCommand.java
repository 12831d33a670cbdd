package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Supplies a command dynamically, for use by CommandImageAppletAction.
 */
@PublicApi
public interface DynamicCommand
{
    /**
     * Return null when there is nothing to send. The caller then keeps its stored command.
     */
    public String getCommand();
}
