/*
 * Shows a quick-reference table of keyboard shortcuts, both printed inline and as the body of a
 * help popup. initSelf loads the action-to-combination map from KeyboardShortcutsDefinition,
 * builds the HTML table once and hands the same string to the popup child. Rows are ordered by
 * each action's localized label, compared with a collator for the context locale. initSelf has to
 * run before localRender, because localRender uses the table and popup that initSelf sets.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OHelpPopupWidget;
import com.dorvavia.cm.app.util.KeyboardShortcutsDefinition;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

/**
 * Renders a table that server as "Quick reference guide" for keyboard shortcuts.
 */
public class OKeyboardShortcutsQuickReferenceWidget extends OAbstractPolicyWidget implements
        Editor, Viewer {

    /**
     * Maps action names to combination definitions.
     */
    private Map<String, String> actionDefinitions;

    /**
     * Created in initSelf from the context; it supplies the action map and, per action, the
     * description text placed in the shortcut column.
     */
    private KeyboardShortcutsDefinition keyboardShortcutsDefinition;

    /**
     * Built once per initSelf; localRender prints this exact string and the popup shows it too, so
     * both views always match.
     */
    private String table;
    private OHelpPopupWidget popup;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        keyboardShortcutsDefinition = new KeyboardShortcutsDefinition(oc);
        actionDefinitions = keyboardShortcutsDefinition.getActionDefinitions();
        // Has to come after the two lines above, because formatTable reads both
        // keyboardShortcutsDefinition and actionDefinitions.
        table = formatTable(oc);

        popup = new OHelpPopupWidget();

        ResourceBundle messageBundle = oc.getMessageBundle();

        OLabel popupLabel = new OLabel();
        popupLabel.setText(LocaleUtil.format("cm.shortcut.reference.PopupLabel", messageBundle));
        popup.setLinkWidget(popupLabel);

        addAndInitChild(oc, popup);

        popup.setHelpHeading(LocaleUtil.format("cm.shortcut.reference.Heading", messageBundle));
        popup.setHelpTitle(LocaleUtil.format("cm.shortcut.reference.Title", messageBundle));
        popup.setHelpText(table);
        popup.setAutoHide(false);
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        // The inline table is printed before the popup renders, so the table comes first in the
        // output.
        oc.getDevice().print(table);
        popup.render(oc);
    }

    /**
     * Format the shortcut definitions as a HTML table.
     *
     * @return the HTML table.
     */
    private String formatTable(OrchidContext oc) throws OrchidException {
        ResourceBundle messageBundle = oc.getMessageBundle();

        StringBuilder buf = new StringBuilder();
        buf.append("<table id='" + getCompoundId() + "' class='quick-reference'>");

        buf.append("<thead><tr><td>");
        buf.append(LocaleUtil.format("cm.shortcut.reference.Action", messageBundle));
        buf.append("</td><td>");
        buf.append(LocaleUtil.format("cm.shortcut.reference.Shortcut", messageBundle));
        buf.append("</td></tr></thead>");

        buf.append("<tbody>");
        // Only each entry's key is used below; the shortcut column comes from
        // getShortcutDescription rather than the map value.
        ArrayList<Entry<String,String>> actions = actionsSortedByName(oc, messageBundle);

        for (Entry<String, String> shortcut : actions) {
            String shortcutDescription =
                    keyboardShortcutsDefinition.getShortcutDescription(shortcut.getKey(), oc);
            buf.append("<tr><td>");
            buf.append(getLocalizedAction(messageBundle, shortcut.getKey()));
            buf.append("</td><td>");
            buf.append(shortcutDescription);
            buf.append("</td></tr>");
        }

        buf.append("</table>");

        return buf.toString();
    }

    /**
     * Copies the entries into a new list, so sorting leaves actionDefinitions unchanged; for
     * example, keys "save" and "bold" with labels "Save" and "Bold" come out as bold, then save.
     */
    private ArrayList<Entry<String, String>> actionsSortedByName(OrchidContext oc,
            final ResourceBundle messageBundle) {
        ArrayList<Entry<String, String>> actions =
                new ArrayList<Entry<String,String>>(actionDefinitions.entrySet());

        // A Collator for the user's locale orders labels by that language's rules instead of by
        // raw char values, as String.compareTo would.
        final Collator collator = Collator.getInstance(oc.getLocale());
        Collections.sort(actions, new Comparator<Entry<String,String>>() {
            public int compare(Entry<String, String> o1, Entry<String, String> o2) {
                // Both labels are looked up again on every comparison, so each key is localized
                // many times during one sort.
                return collator.compare(getLocalizedAction(messageBundle, o1.getKey()),
                        getLocalizedAction(messageBundle, o2.getKey()));
            }
        });

        return actions;
    }

    /**
     * Builds the bundle key by prefixing the action name; for example, action "save" becomes
     * "cm.shortcut.action.save".
     */
    private String getLocalizedAction(ResourceBundle messageBundle, String action) {
        return LocaleUtil.format("cm.shortcut.action." + action, messageBundle);
    }
}
