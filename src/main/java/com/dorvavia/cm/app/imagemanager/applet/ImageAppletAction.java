/*
 * Base for the applet's toolbar actions. init stores the applet and sets the Swing name, tooltip
 * and optional icon. actionPerformed delegates to internalAction, which does nothing here and is
 * overridden by subclasses. Exceptions it throws are printed to System.out rather than propagated.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

@PublicApi
public class ImageAppletAction extends AbstractAction {
    protected ImageApplet applet;

    public void init(String name, String iconFileName, ImageApplet applet,
            Map params) throws Exception {
        this.applet = applet;

        Icon icon = null;

        // A null or empty file name leaves SMALL_ICON set to null, so the action shows only its
        // name.
        if (iconFileName != null && iconFileName.length() > 0) {
            icon = new ImageIcon(applet.makeIconURL(iconFileName));
        }

        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, name);
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * Returns null when the NAME value is missing or is not a String.
     */
    public String getName() {
        Object name = getValue(NAME);

        if (!(name instanceof String)) {
            return null;
        }

        return (String) name;
    }

    public void actionPerformed(ActionEvent event) {
        try {
            internalAction(event);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    protected void internalAction(ActionEvent event) throws Exception {
    }
}
