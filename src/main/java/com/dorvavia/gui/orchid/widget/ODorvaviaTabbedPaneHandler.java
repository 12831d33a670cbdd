package com.dorvavia.gui.orchid.widget;

import com.dorvavia.gui.orchid.render.impl.TabbedMenuRenderer;
import com.dorvavia.gui.orchid.widget.impl.ODorvaviaPaneMenu;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OPaneMenu;
import com.dorvavia.orchid.widget.OTabbedPaneHandler;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * ODorvaviaTabbedPaneHandler is a widget that produces a tabbed display.
 *
 * An OTabbedPaneHandler.PaneSwitcher can be passed to the constructor.
 *
 * Note: sets the renderer property on the underlying OPaneMenu to a TabbedMenuRenderer.
 */
@PublicApi
public class ODorvaviaTabbedPaneHandler
        extends OTabbedPaneHandler
{

    public ODorvaviaTabbedPaneHandler()
    {
    }

    public ODorvaviaTabbedPaneHandler(OTabbedPaneHandler.PaneSwitcher paneSwitcher)
    {
        super (paneSwitcher);
    }

    /**
     * Sets the underlying paneMenu's renderer to a TabbedMenuRenderer, and
     * sets the pane's CSS class.
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // getPaneMenu is used right after this, so the superclass init must run first.
        super.initSelf(oc);

        getPaneMenu().setRenderer(new TabbedMenuRenderer());
        // This overrides any pane class set before initSelf. It holds two space-separated CSS
        // classes.
        setPaneStylesheetClass("tabbedPaneBox editorarea");
    }

    /**
     * Returns a new ODorvaviaPaneMenu.
     */
    @Override
    public OPaneMenu createPaneMenu()
    {
        // Replaces the default menu with an ODorvaviaPaneMenu, whose renderer initSelf then sets.
        return new ODorvaviaPaneMenu();
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        OPaneMenu paneMenu = getPaneMenu();
        // Reassigned on every render, so values set elsewhere on the menu are overwritten.
        paneMenu.setSelectedStylesheetClass("selected");
        paneMenu.setUnselectedStylesheetClass("unselected");

        paneMenu.render(oc);

        device.print("<div");
        // Make it possible to style the pane itself.
        if (getPaneStylesheetClass() != null) {
            device.print(" class='" + getPaneStylesheetClass() + "' ");
        }
        device.println(">");
        OPane p = getActivePane();
        // With no active pane the wrapper div is still written, left empty.
        if (p != null)
            p.render(oc);
        device.println("</div>");
    }

}
