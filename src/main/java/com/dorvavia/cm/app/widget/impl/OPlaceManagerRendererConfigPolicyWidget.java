/*
 * Lists the place renderer configs of a PlaceManager policy as a numbered, striped HTML table and,
 * in edit mode, adds a row of inputs for inserting a new renderer. initSelf creates five text
 * inputs and an insert button. preRender copies the policy's current renderer configs into a
 * field, and localRender builds the table from that field, so preRender must come first.
 * Submitting the button calls addNewRenderer, which builds a PlaceRenderer from the renderer text
 * and stores it through the policy's setPlaceRenderer.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.PlaceManagerPolicy;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.cm.place.PlaceRenderer;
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
 * A widget for editing a PlaceManager policy's renderer config section.
 */
public class OPlaceManagerRendererConfigPolicyWidget extends OAbstractPolicyWidget implements Editor, Viewer {
    private static final String CLASS =
        OPlaceManagerRendererConfigPolicyWidget.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Filled by preRender and read by localRender; it stays null before the first preRender.
     */
    PlaceManager.PlaceRendererConfig[] placeRendererConfigs;

    private OTextInput domainInput;
    private OTextInput layoutPathInput;
    private OTextInput contentPathInput;
    private OTextInput modeInput;
    private OTextInput rendererClassInput;

    private OSubmitButton addButton;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // Each input is registered with addAndInitChild so it can be rendered inside the input
        // row. The renderer input gets size 32, while the other four get size 10.
        domainInput = new OTextInput();
        domainInput.setSize(10);
        addAndInitChild(oc, domainInput);

        layoutPathInput = new OTextInput();
        layoutPathInput.setSize(10);
        addAndInitChild(oc, layoutPathInput);

        contentPathInput = new OTextInput();
        contentPathInput.setSize(10);
        addAndInitChild(oc, contentPathInput);

        modeInput = new OTextInput();
        modeInput.setSize(10);
        addAndInitChild(oc, modeInput);

        rendererClassInput = new OTextInput();
        rendererClassInput.setSize(32);
        addAndInitChild(oc, rendererClassInput);

        // The localized insert button's listener calls addNewRenderer, which reads all five inputs
        // at submit time.
        addButton = new OSubmitButton();
        addButton.setLabel(LocaleUtil.format("cm.action.Insert", oc.getMessageBundle()));
        addButton.addSubmitListener(new WidgetEventListener() {
                @Override
                public void processEvent(OrchidContext oc, OrchidEvent event) throws OrchidException {
                    addNewRenderer();
                }
            });
        addAndInitChild(oc, addButton);
    }

    @Override
    public void preRender(OrchidContext oc)
    {
        // The configs are reloaded on every preRender, so the table reflects the policy as it is
        // at render time.
        placeRendererConfigs = getPlaceManagerPolicy().getPlaceRendererConfigs();
    }

    /**
     * There are seven keys: a number column, five value columns and a tools column. The two empty
     * keys head the number and tools columns.
     */
    private String[] getHeadingLabels() {
        return new String[] {
            "", "cm.widget.Place.Domain", "cm.widget.Place.LayoutPath", "cm.widget.Place.ContentPath", "cm.widget.Place.Mode", "cm.widget.Place.Renderer", ""
        };
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        // The input row is written only when the session mode equals 2.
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
        int items = placeRendererConfigs.length;
        // Numbering starts at 1, and parity picks the stripe, so rows 1, 3 and 5 are "odd". Each
        // row ends with an empty cell in the tools column.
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
            showPlaceRenderer(device, placeRendererConfigs[i], editMode);
            device.println("<td class='content'>&nbsp;</td>");
            device.println("</tr>");
        }
        if (editMode) {
            // The input row takes the next stripe: with 2 configs it is row 3 and is "odd". Its
            // number cell is left empty.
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
            // The order of these inputs must match the heading labels.
            OTextInput[] inputs = new OTextInput[] {
                domainInput, layoutPathInput, contentPathInput, modeInput, rendererClassInput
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

    void showPlaceRenderer(Device device, PlaceManager.PlaceRendererConfig placeRenderer, boolean editMode) throws IOException {
        // A null argument string is replaced by "" so the renderer cell reads "Name()" rather than
        // "Name(null)", which plain string concatenation would produce.
        String constructorArgs = placeRenderer.renderer.getConstructorArgs();
        if (constructorArgs == null)
            constructorArgs = "";

        // The renderer column combines the runtime class name of placeRenderer.renderer with its
        // constructor arguments, so renderer must not be null. Any of the four other fields that
        // is null is shown as "*", and all values are HTML-escaped.
        String[] values =
            new String[] {
                placeRenderer.domain, placeRenderer.layoutPath,
                placeRenderer.contentPath, placeRenderer.mode,
                placeRenderer.renderer.getClass().getName() + "(" +
                    constructorArgs + ")" };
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
     * An empty domain, layout path or content path becomes null, but mode is passed exactly as
     * entered, so an empty mode stays "". If creating the renderer throws one of the three
     * reflective exceptions, it is wrapped in OrchidException and setPlaceRenderer is never
     * reached.
     */
    void addNewRenderer() throws OrchidException {
        try {
            String domain = domainInput.getText();
            if (domain.length() == 0)
                domain = null;
            String layoutPath = layoutPathInput.getText();
            if (layoutPath.length() == 0)
                layoutPath = null;
            String contentPath = contentPathInput.getText();
            if (contentPath.length() == 0)
                contentPath = null;
            String mode = modeInput.getText();
            // The form has no user field, so userId is always passed as null.
            String userId = null;
            String rendererConfigString = rendererClassInput.getText();
            // The raw text of the renderer input is handed to createPlaceRenderer, which builds
            // the renderer from it.
            PlaceRenderer placeRenderer = PlaceManager.PlaceRendererConfig.createPlaceRenderer(rendererConfigString);
            getPlaceManagerPolicy().setPlaceRenderer(domain, layoutPath, contentPath, mode, userId, placeRenderer);
        } catch (ClassNotFoundException e) {
            throw new OrchidException(e);
        } catch (InstantiationException e) {
            throw new OrchidException(e);
        } catch (IllegalAccessException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * If the policy is not a PlaceManagerPolicy, a warning naming the actual and expected classes
     * is logged and null is returned to the caller.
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
