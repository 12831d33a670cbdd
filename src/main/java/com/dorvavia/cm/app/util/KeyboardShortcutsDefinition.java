/*
 * Reads the action-to-key mappings from the "actions" group of the configuration content
 * p.KeyboardShortcuts, and turns an action into a localized shortcut description. The constructor
 * loads the content once through the application's CM server and wraps any CMException in an
 * OrchidException. getShortcutDescription chooses the Ctrl or Command modifier from the request's
 * User-Agent, then formats the mapped key.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ReadOnlyComponentMap;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class to query the keyboard shortcuts 
 * defined in the configuration p.KeyboardShortcuts.
 * 
 */
public class KeyboardShortcutsDefinition {
    public static final String CONFIG_CONTENT_NAME = "p.KeyboardShortcuts";
    public static final String ACTION_GROUP = "actions";

    /**
     * Set only in the constructor; both public methods read this map.
     */
    private Map<String, String> actions;

    public KeyboardShortcutsDefinition(OrchidContext oc)
            throws OrchidException {
        try {
            ContentRead config = DorvaviaApplication.getApplication(oc)
                    .getCMServer().getContent(
                            new ExternalContentId(CONFIG_CONTENT_NAME));

            actions = new ReadOnlyComponentMap(config, ACTION_GROUP);
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    public Map<String, String> getActionDefinitions() {
        return actions;
    }

    /**
     * Get how an action is performed through keyboard shortcuts.
     */
    public String getShortcutDescription(String action, OrchidContext oc) {
        ResourceBundle messageBundle = oc.getMessageBundle();

        String userAgent = ((HttpServletRequest) oc.getDevice().getRequest())
                .getHeader("User-Agent");

        String modifier = "Ctrl";

        // Any User-Agent containing "Mac" gets Command; a missing header falls back to Ctrl.
        if (userAgent != null && userAgent.contains("Mac")) {
            modifier = "Command";
        }

        String modifierKeyResource = "cm.shortcut.modifier." + modifier;

        String key = actions.get(action);

        // Actions with no mapping produce null rather than a description.
        if (key == null) {
            return null;
        } else if ("ESCAPE".equals(key)) {
            return LocaleUtil.format("cm.shortcut.key.ESCAPE",
                    messageBundle);
        } else if (key.length() > 1) {
            return String.format("%s%s", LocaleUtil.format(
                    modifierKeyResource, messageBundle), LocaleUtil.format(
                    "cm.shortcut.key." + key, messageBundle));
        } else {
            // For a single character, the text is joined with no separator; for example, "s" on a
            // Mac becomes the Command resource text followed by "S".
            return String.format("%s%s", LocaleUtil.format(
                    modifierKeyResource, messageBundle), key.toUpperCase());
        }
    }
}
