/*
 * Sets up the base pane menu with a tab renderer and a deferred child script, both created once in
 * initSelf.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.gui.orchid.render.impl.TabbedMenuRenderer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OPaneMenu;

import java.util.logging.Logger;

/**
 * Pane menu drawn as tabs, with a deferred script that passes the menu's compound id to
 * Dorvavia.ui.menu.handle.
 */
public class ODorvaviaPaneMenu
    extends OPaneMenu
{
    protected final static String CLASS = ODorvaviaPaneMenu.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    protected OJavaScript handleMenuScript;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        // Base init runs first; the rest only adjusts styling, renderer and children on top of it.
        super.initSelf(oc);
        setSelectedStylesheetClass("selected");
        setUnselectedStylesheetClass(null);

        TabbedMenuRenderer tabRenderer = new TabbedMenuRenderer();
        setRenderer(tabRenderer);

        handleMenuScript = new OJavaScript();
        handleMenuScript.setIsDeferred(true);
        StringBuilder script = new StringBuilder();
        // The compound id goes between single quotes unescaped; for id "menu1" the script reads
        // Dorvavia.ui.menu.handle('menu1');.
        script.append("Dorvavia.ui.menu.handle('").append(getCompoundId()).append("');");
        handleMenuScript.setScript(script.toString());
        addAndInitChild(oc, handleMenuScript);
    }
}
