/*
 * Scramble edit over a selected area, using a pixel size chosen with a slider and a text field
 * that are kept in sync. The size is sent as the "p" extra param on the "scramble" command. The
 * slider, the text field and the change listener all funnel through updateChange, which checks the
 * range and mirrors the value into the other control. blockSliderEvent stops programmatic slider
 * moves from re-entering the listener. View previews changes, while Ok and Cancel both end in
 * finish.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Scramble operation.
 * 
 * 
 */
@PublicApi
public class ScrambleEditImageAppletAction extends AreaEditImageAppletAction implements DynamicCommand {
    /**
     * Minimum pixel size.
     */
    protected int minPixelSize;

    /**
     * Maximum pixel size.
     */
    protected int maxPixelSize;

    /**
     * Initial pixel size.
     */
    protected int defaultPixelSize;

    /**
     * Active pixel size.
     */
    protected int pixelSize;

    protected JSlider slider;
    protected JTextField textField;
    protected ImageAppletAction viewAction;

    /**
     * True only while setSliderValue moves the slider from code, so that SliderChangeListener
     * ignores that change.
     */
    protected boolean blockSliderEvent;

    @Override
    public void init(String name, String iconFileName, ImageApplet applet, Map params) throws Exception {
        super.init(name, iconFileName, applet, params);
        this.minPixelSize = initMinPixelSize(params);
        this.maxPixelSize = initMaxPixelSize(params);
        this.defaultPixelSize = initDefaultPixelSize(params);
        // A fresh map per init; getCommand writes "p" into it on every call.
        this.commandExtraParams = new HashMap();
    }

    protected int initMinPixelSize(Map params) throws Exception {
        // Defaults are 2, 40 and 15. JSlider requires min <= default <= max and otherwise throws
        // IllegalArgumentException when the bar is built.
        return Util.strToInt((String) params.get("minPixelSize"), 2);
    }

    protected int initMaxPixelSize(Map params) throws Exception {
        return Util.strToInt((String) params.get("maxPixelSize"), 40);
    }

    protected int initDefaultPixelSize(Map params) throws Exception {
        return Util.strToInt((String) params.get("defaultPixelSize"), 15);
    }

    @Override
    protected String initCommand(Map params) throws Exception {
        return "scramble";
    }

    // -- DynamicCommand methods --

    @Override
    public String getCommand() {
        // Overwrites "p" with the current size, for example "15", before the superclass builds the
        // command, so View and Ok always send the latest value.
        commandExtraParams.put("p", String.valueOf(pixelSize));
        return super.getCommand();
    }

    @Override
    protected void internalAction(ActionEvent e) throws Exception {
        // Each session starts from the default size with the block flag cleared, before
        // super.internalAction runs.
        pixelSize = defaultPixelSize;
        blockSliderEvent = false;
        super.internalAction(e);
    }

    @Override
    protected void finish() throws Exception {
        super.finish();
        // Also clears the image transform after the superclass cleanup.
        applet.setImageTransform(null);
    }

    @Override
    protected JToolBar getMainBar() throws Exception {

        JToolBar toolBar = applet.createToolBar();

        // zoom in / zoom out

        ImageAppletAction zoomInAction = new ZoomInImageAppletAction();
        zoomInAction.init(applet.langUtil.get("Zoom2"), "zoom_in.png", applet, new HashMap());
        toolBar.add(zoomInAction);

        ImageAppletAction zoomOutAction = new ZoomOutImageAppletAction();
        zoomOutAction.init(applet.langUtil.get("Zoom1/2"), "zoom_out.png", applet, new HashMap());
        toolBar.add(zoomOutAction);

        // slider

        slider = new JSlider(minPixelSize, maxPixelSize, defaultPixelSize);
        slider.addChangeListener(new SliderChangeListener());

        toolBar.add(slider);

        // text field

        textField = new JTextField(String.valueOf(defaultPixelSize), 3);
        textField.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    updateChange(getTextFieldValue(), textField);
                    viewChange();
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        });
        // Unlike the resize fields, losing focus here also previews.
        textField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    updateChange(getTextFieldValue(), textField);
                    viewChange();
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        });

        toolBar.add(textField);

        // view

        Map viewParams = new HashMap();
        viewParams.put("dynamicCommand", this);
        viewParams.put("callServer", "false");
        viewAction = new CommandImageAppletAction();
        viewAction.init(applet.langUtil.get("View"), "refresh.png", applet, viewParams);
        toolBar.add(viewAction);

        // ok

        Map okParams = new HashMap();
        okParams.put("dynamicCommand", this);
        okParams.put("callServer", "true");
        okAction = new CommandImageAppletAction() {
            protected void afterCommand(ActionEvent e) throws Exception {
                ScrambleEditImageAppletAction.this.finish();
            }
        };
        okAction.init(applet.langUtil.get("Ok"), null, applet, okParams);
        toolBar.add(okAction);

        // cancel

        cancelAction = new ImageAppletAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    ScrambleEditImageAppletAction.this.finish();
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        };
        cancelAction.init(applet.langUtil.get("Cancel"), null, applet, null);
        toolBar.add(cancelAction);

        return toolBar;
    }

    protected void viewChange() {
        viewAction.actionPerformed(null);
    }

    protected void updateChange(int newValue, Component changer) throws Exception {
        // Returns early when the value is unchanged, which also skips redundant control updates.
        if (newValue == pixelSize) {
            return;
        }
        // Out-of-range values, including -99 from unparsable text, are ignored, and the typed text
        // stays as entered.
        if (newValue < minPixelSize || newValue > maxPixelSize) {
            return;
        }
        pixelSize = newValue;
        // The control that made the change is not written back.
        if (changer != textField) {
            setTextFieldValue(pixelSize);
        }
        if (changer != slider) {
            setSliderValue(pixelSize);
        }
    }

    protected int getSliderValue() throws Exception {
        return slider.getValue();
    }

    protected void setSliderValue(int value) throws Exception {
        // Without the flag, setValue would fire the listener, which would run viewChange a second
        // time after a text-field edit.
        blockSliderEvent = true;
        slider.setValue(value);
        blockSliderEvent = false;
    }

    protected int getTextFieldValue() throws Exception {
        // Unparsable text gives -99. updateChange rejects it as long as minPixelSize is above -99.
        return Util.strToInt(textField.getText(), -99);
    }

    protected void setTextFieldValue(int value) throws Exception {
        textField.setText(String.valueOf(value));
    }

    protected class SliderChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (blockSliderEvent) {
                return;
            }
            try {
                updateChange(getSliderValue(), slider);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
            // While the user drags, only the value and text field update; the preview runs once
            // the drag ends.
            if (!slider.getValueIsAdjusting()) {
                viewChange();
            }
        }
    }
}
