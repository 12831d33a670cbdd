/*
 * Lists the place layout configs of a PlaceManager policy as a numbered, striped HTML table and,
 * in edit mode, adds a row of inputs for inserting a new layout. initSelf creates the four text
 * inputs and the insert button once. preRender then loads the current configs from the policy, and
 * localRender writes the table from that array, so preRender has to run before each render. When
 * the button is submitted, its listener calls addNewLayout, which reads the inputs, converts them
 * and passes the new layout to the policy's setPlaceLayout.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.PlaceManagerPolicy;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget for editing a PlaceManager policy's layout config section.
 */
public class OPlaceManagerLayoutConfigPolicyWidget extends OAbstractPolicyWidget implements Editor, Viewer {
    private static final String CLASS =
        OPlaceManagerLayoutConfigPolicyWidget.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Set in preRender and read in localRender; it is null until preRender has run once.
     */
    PlaceManager.PlaceLayoutConfig[] placeLayoutConfigs;

    private OTextInput domainInput;

    private OTextInput layoutPathInput;

    private OTextInput widthInput;

    private OTextInput heightInput;

    private OSubmitButton addButton;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The inputs are created in the same order as the heading columns. addAndInitChild
        // registers each one as a child widget so it can be rendered later inside the input row.
        domainInput = new OTextInput();
        domainInput.setSize(8);
        addAndInitChild(oc, domainInput);

        layoutPathInput = new OTextInput();
        layoutPathInput.setSize(8);
        addAndInitChild(oc, layoutPathInput);

        widthInput = new OTextInput();
        widthInput.setSize(8);
        addAndInitChild(oc, widthInput);

        heightInput = new OTextInput();
        heightInput.setSize(8);
        addAndInitChild(oc, heightInput);

        // The label is looked up in the context's message bundle. On submit, the listener runs
        // addNewLayout, which reads whatever the four inputs hold at that moment.
        addButton = new OSubmitButton();
        addButton.setLabel(LocaleUtil.format("cm.action.Insert", oc.getMessageBundle()));
        addButton.addSubmitListener(new WidgetEventListener() {
                @Override
                public void processEvent(OrchidContext oc, OrchidEvent event) throws OrchidException {
                    addNewLayout();
                }
            });
        addAndInitChild(oc, addButton);
    }

    @Override
    public void preRender(OrchidContext oc)
    {
        // The configs are fetched again on every preRender instead of being cached in initSelf, so
        // the table shows the policy's state at render time.
        placeLayoutConfigs = getPlaceManagerPolicy().getPlaceLayoutConfigs();
    }

    /**
     * There are six keys for six columns: the row number, four value columns and a trailing tools
     * column. The two empty keys sit over the number and tools columns.
     */
    private String[] getHeadingLabels() {
        return new String[] {
            "", "cm.widget.Place.Domain", "cm.widget.Place.LayoutPath", "cm.widget.Place.width", "cm.widget.Place.height", ""
        };
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        // editMode is true only when the session mode equals 2, and it decides whether the input
        // row is written.
        boolean editMode = getContentSession().getMode() == 2;
        Device device = oc.getDevice();
        device.println("<p>");
        device.println("<table class='info'>");
        device.println("<thead>");
        device.println("<tr>");
        String[] labels = getHeadingLabels();
        for (int i = 0; i < labels.length; i++) {
            device.println("<th>");
            device.printLocalized(labels[i]);
            device.println("</th>");
        }
        device.println("</tr>");
        device.println("</thead>");
        int items = placeLayoutConfigs.length;
        // Rows are numbered from 1 and striped by parity, so row 1 is "odd" and row 2 is "even".
        // Each data row ends with an empty cell under the tools column.
        for (int i = 0; i < items; i++) {
            int rowId = i + 1;
            String rowClass;
            if (rowId % 2 == 0) {
                rowClass = "even";
            } else {
                rowClass = "odd";
            }
            device.println("<tr class='" + rowClass + "'>");
            device.println("<td>");
            if (rowId > 0) {
                device.println("" + rowId + ".");
            }
            device.println("</td>");
            showPlaceLayout(device, placeLayoutConfigs[i], editMode);
            device.println("<td class='content'>&nbsp;</td>");
            device.println("</tr>");
        }
        if (editMode) {
            // The input row continues the striping. With 3 configs it is row 4 and gets class
            // "even", but its number cell stays blank.
            int rowId = items + 1;
            String rowClass;
            if (rowId % 2 == 0) {
                rowClass = "even";
            } else {
                rowClass = "odd";
            }
            device.println("<tr class='" + rowClass + "'>");
            device.println("<td>");
            device.println("</td>");
            // This order must match the heading labels, or values would appear under the wrong
            // column.
            OTextInput[] inputs = new OTextInput[] {
                domainInput, layoutPathInput, widthInput, heightInput
            };
            for (int c = 0; c < inputs.length; c++) {
                device.println("<td class='content'>");
                inputs[c].render(oc);
                device.println("</td>");
            }
            device.println("<td class='tools'>");
            addButton.render(oc);
            device.println("</td>");
            device.println("</tr>");
        }
        device.println("</table>");
    }

    void showPlaceLayout(Device device, PlaceManager.PlaceLayoutConfig placeLayout, boolean editMode) throws IOException {
        // Width and height are ints turned into text, so only domain and layoutPath can be null. A
        // null value is shown as "*", and every value is HTML-escaped through CharConv before it
        // is written.
        String[] values = new String[] {  placeLayout.domain, placeLayout.layoutPath, Integer.toString(placeLayout.width), Integer.toString(placeLayout.height) };
        for (int c = 0; c < values.length; c++) {
            String value = values[c];
            if (value == null)
                value = "*";
            device.println("<td class='content'>");
            device.println(CharConv.CC.toHTML(value));
            device.println("</td>");
        }
    }

    /**
     * An empty domain or layout path becomes null, which the table later shows as "*". An empty
     * width or height becomes 0, and other text must be a plain integer. For example, "640" gives
     * 640, while "64px" or " 640" throws NumberFormatException, which is wrapped in
     * OrchidException before the policy is called.
     */
    void addNewLayout() throws OrchidException {
        try {
            String domain = domainInput.getText();
            if (domain.length() == 0)
                domain = null;
            String layoutPath = layoutPathInput.getText();
            if (layoutPath.length() == 0)
                layoutPath = null;
            String widthString = widthInput.getText();
            int width;
            if (widthString == null || widthString.length() == 0) {
                width = 0;
            } else {
                width = Integer.parseInt(widthString);
            }
            String heightString = heightInput.getText();
            int height;
            if (heightString == null || heightString.length() == 0) {
                height = 0;
            } else {
                height = Integer.parseInt(heightString);
            }
            getPlaceManagerPolicy().setPlaceLayout(domain, layoutPath, width, height);
        } catch (NumberFormatException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * If the policy is of another class, a warning naming both classes is logged and null is
     * returned instead of letting the ClassCastException propagate.
     */
    protected PlaceManagerPolicy getPlaceManagerPolicy() {
        try {
            return (PlaceManagerPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getPlaceManagerPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + PlaceManagerPolicy.class.getName(), cce);

            return null;
        }
    }
}
