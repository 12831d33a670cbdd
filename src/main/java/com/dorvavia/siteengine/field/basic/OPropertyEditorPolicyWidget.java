/*
 * A viewer and editor that shows a policy's components as named key/value rows. initSelf reads
 * every stored component into a sorted map of row widgets keyed by name. Add, edit and remove
 * buttons change that map, and storeSelf clears every stored component before writing the rows
 * back. Rendering walks the sorted keys, starts a header row whenever the part before the first
 * dot changes, and alternates odd/even styles within each group. The map, the edit-mode flag and
 * the highlighted name are shared by the outer widget, its rows and the button listeners.
 */
package com.dorvavia.siteengine.field.basic;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextArea;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

public class OPropertyEditorPolicyWidget extends OFieldPolicyWidget implements Viewer, Editor {
    /**
     * True when the content session mode is 2. It decides whether the add form and each row's edit
     * and remove buttons are rendered.
     */
    private boolean editMode = false;
    /**
     * Holds ORow values keyed by component name. As a TreeMap it iterates in key order, which is
     * the order rows are rendered and stored.
     */
    private TreeMap propertyMap;
    /**
     * Set when reading components fails. storeSelf then refuses to write, so a partial read cannot
     * wipe the stored components.
     */
    private boolean readFailed = false;

    private OSubmitButton addButton;
    private OTextInput newKey;
    private OTextArea newValue;
    /**
     * Name of the row rendered with the highlighted style. It is set by add and edit, and cleared
     * by remove.
     */
    protected String propertyToHighlight;

    /**
     * Hook for supporting specialized editors to highlight a property in the UI
     * right after being edited.
     */
    protected void setPropertyToHighlight(String name) {
        this.propertyToHighlight = name;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        logger.entering(CLASS, "initSelf", oc);

        try {
            Policy policy = getPolicy();

            // Initialize a TreeMap to hold all the ORow widgets
            propertyMap = new TreeMap();
            // Reset so that an earlier failed read does not block storing after a successful
            // re-initialisation.
            readFailed = false;

            // Mode 2 is edit mode
            editMode = getContentSession().getMode() == 2;

            // Create a button to add properties
            createAndInitAddResourceButton(oc);

            // Create widgets to hold data about the to-be-added property
            newKey = new OTextInput();
            addAndInitChild(oc,newKey);

            newValue = new OTextArea();
            addAndInitChild(oc,newValue);

            int cols = 40;
            newValue.setColumns(cols);
            newValue.setRows(1);

            // Create rows from storage
            String[] componentNames = policy.getComponentNames();
            // If a CMException occurs midway, the rows added so far remain, but readFailed blocks
            // storing.
            for (int j = 0; j < componentNames.length; j++) {
                String componentName = componentNames[j];
                String componentValue = policy.getComponent(componentName);
                addRow(oc, componentName, componentValue);
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Could not read stored properties.", e);
            readFailed = true;
            // The finally block still logs the exit on this early return.
            return;
        } finally {
            logger.exiting(CLASS, "initSelf");
        }
    }

    protected void createAndInitAddResourceButton(OrchidContext oc) throws OrchidException
    {
		addButton = new OSubmitButton();
		addButton.setLabel(LocaleUtil.format("cm.widget.PropertyEditor.AddProperty", oc.getMessageBundle()));
        addAndInitChild(oc,addButton);

        addButton.addSubmitListener(new WidgetEventListener()
        {
            @Override
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                // Check that the key isn't already in use.
                if(propertyMap.get(newKey.getValue()) != null)
                {
                    handleError(oc,
                            LocaleUtil.format("cm.widget.PropertyEditor.KeyAlreadyExists", oc.getMessageBundle()));
                }
                else
                {
                    // The key and value inputs are not cleared after a row is added.
                    addRow(oc,newKey.getValue(), newValue.getValue());
                }

                // This runs in both branches, so on a duplicate the existing row with that key is
                // highlighted.
                setPropertyToHighlight(newKey.getValue());

            }
        });
	}

    /**
     * The row must be added and initialised before setValue, because its output widget is created
     * in ORow.initSelf. The put replaces any earlier map entry under the same name.
     */
    private void addRow(OrchidContext oc, String componentName,
            String componentValue) throws OrchidException {
        ORow row = new ORow();
        addAndInitChild(oc, row);
        row.setName(componentName);
        row.setValue(componentValue);
        propertyMap.put(componentName, row);
    }

    @Override
    public void storeSelf() throws CMException
    {
        if (readFailed)
            throw new CMException("Stored properties were not fully read; not storing.");
        try
        {
            Policy policy = getPolicy();

            // First, delete any existing keys from the storage.
            String[] keys = policy.getComponentNames();
            for(int i=0;i<keys.length;i++)
                policy.setComponent(keys[i],null);

            // Add new keys
            for(Iterator componentKeys = propertyMap.keySet().iterator(); componentKeys.hasNext();)
            {
                String name = (String)componentKeys.next();
                ORow widget = (ORow)propertyMap.get(name);
                String value = widget.getValue();
                // Rows whose value is null are skipped, so their components stay cleared.
                if(name != null && value != null)
                    policy.setComponent(name,value);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            // The error is printed and then rethrown unchanged to the caller.
            throw e;
        }
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException
    {
        // Recomputed before each render, so a mode change after initialisation shows or hides the
        // edit controls.
        editMode = getContentSession().getMode() == 2;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device output = oc.getDevice();

        // Create property editing form
        if (editMode)
        {
            output.println("<fieldset><span class=\"legend\">");
        	output.print(LocaleUtil.format("cm.widget.PropertyEditor.NewProperty", oc.getMessageBundle()));
            output.println("</span>");
            output.println("<table cellpadding='3'><tr valign='top'><td>");
            output.println("<h2>Key</h2>");
            newKey.render(oc);
            output.println("</td><td>");
            output.println("<h2>Value</h2>");
            newValue.render(oc);
            output.println("</td></tr></table>");
            addButton.render(oc);
            output.println("</fieldset>");
        }

        // List the properties of this widget
        output.println("<table cellpadding='3' style='width: 100%'>");

        // Group components by the part of their name before the first dot.

        Iterator componentKeys = propertyMap.keySet().iterator();

        // Starts as null, so the first row always gets a header, even when its prefix is empty.
        // For example, sorted keys "a.x", "a.y", "b" and "c.z" get the headers "a", "" and "c".
        // Keys "b", "c.z" and "d" would get two separate empty headers.
        String lastPrefix = null;

        boolean odd = false;

        while (componentKeys.hasNext()) {
            String name = (String) componentKeys.next();

            // compute prefix of component name

            int index = name.indexOf(".");

            String prefix = "";

            if (index >= 0) {
                prefix = name.substring(0, index);
            }

            if (!prefix.equals(lastPrefix)) {
                output.println("<tr><th colspan='3'>" + escapeHtml(prefix) + "</th></tr>");
                // Each group starts with an even row.
                odd = false;
            }

            ORow row = (ORow) propertyMap.get(name);
            row.setIsOddRow(odd);

            // Highlighting overrides the odd/even style in ORow.localRender.
            row.setIsHighLighted(name.equals(propertyToHighlight));

            odd = ! odd;

            row.render(oc);

            lastPrefix = prefix;
        }

        output.println("</table>");
    }

    /**
     * Returns "" for null and escapes the five HTML-special characters. It is used for the group
     * headers and row names, which are written as raw HTML.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Shows one property. It shows a read-only output until Edit is pressed, then a text area that
     * is created once and kept. getValue reads from whichever one is active.
     */
    private class ORow extends OWidgetBase
    {
        private OSubmitButton editButton;
        private OSubmitButton removeButton;
        private String name;
        private OTextOutput valueWidget;
        private OTextArea valueEditWidget;
        private boolean isOddRow;
        private boolean isHighLighted;

        @Override
        public void initSelf(OrchidContext oc) throws OrchidException
        {
            createAndInitEditButton(oc);
            createAndInitRemoveButton(oc);

            valueWidget = new OTextOutput();

            addAndInitChild(oc,valueWidget);
        }

        protected void createAndInitEditButton(OrchidContext oc) throws OrchidException
        {
            editButton = new OSubmitButton();
            editButton.setLabel(LocaleUtil.format("cm.action.Edit", oc.getMessageBundle()));
            addAndInitChild(oc,editButton);

            editButton.addSubmitListener(new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
                {
                    // The text area is created only on the first click, so further clicks keep any
                    // edits already typed.
                    setPropertyToHighlight(name);

                    if(valueEditWidget == null)
                    	createAndInitEditValueWidget(oc);
                }
            });
        }

		protected void createAndInitEditValueWidget(OrchidContext oc)
				throws OrchidException {
            // Value isn't in edit mode, edit it.
            valueEditWidget = new OTextArea();
            // The text area starts with the current output text. Rows are the text length divided
            // by 40, at least 1: 100 characters give 2 rows, and 30 characters give max(1, 0) = 1.
            String text = valueWidget.getText();
            valueEditWidget.setValue(text);

            int cols = 40;
            valueEditWidget.setColumns(cols);
            int rows = Math.max(1,text.length()/cols);
            valueEditWidget.setRows(rows);

            addAndInitChild(oc,valueEditWidget);
		}

        protected void createAndInitRemoveButton(OrchidContext oc) throws OrchidException
        {
            removeButton = new OSubmitButton();
            removeButton.setLabel(LocaleUtil.format("cm.action.Delete", oc.getMessageBundle()));
            // The row is removed only from the map. It is no longer rendered, because rendering
            // walks the map, and storeSelf omits it since all components are cleared first.
            removeButton.addSubmitListener(new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
                {
                    // Simply get rid of this row. It will not be added during
                    // the next storeSelf()

                    propertyMap.remove(name);

                    setPropertyToHighlight(null);
                }
            });
            addAndInitChild(oc,removeButton);
        }

        /**
         * Both widgets are updated so that the output text and the edit text stay the same.
         */
        public void setValue(String value)
        {
            valueWidget.setText(value);

            if(valueEditWidget != null)
            	valueEditWidget.setValue(value);
        }
        /**
         * Once editing has started, the text area's value is the one that gets stored.
         */
        public String getValue()
        {
            if(valueEditWidget != null)
            	return valueEditWidget.getValue();
            else
                return valueWidget.getText();
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        protected void setIsOddRow(boolean isOddRow)
        {
            this.isOddRow = isOddRow;
        }

        protected void setIsHighLighted(boolean isHighLighted) {
            this.isHighLighted = isHighLighted;
        }

        @Override
        public void localRender(OrchidContext oc) throws IOException, OrchidException
        {
            Device output = oc.getDevice();

            String style = "";

            // Highlighting takes precedence over the odd/even style.
            if(isHighLighted)
                style = "highlighted";
            else if(isOddRow)
                style = "odd";
            else
                style = "even";

            output.println("<tr valign='top' class='" + style + "'>");

            output.println("<td><i>");
            output.println(escapeHtml(name));
            output.println("</i></td><td>");
            if(valueEditWidget != null)
                valueEditWidget.render(oc);
            else
                valueWidget.render(oc);

            output.println("</td><td align='right'><span style='white-space: none;'>");

            // Reads the outer widget's editMode, so the buttons appear only while the session is
            // in mode 2.
            if(editMode)
            {
                editButton.render(oc);
                removeButton.render(oc);
            }

            output.println("</span></td>");

            output.println("</tr>");
        }
    }
}
