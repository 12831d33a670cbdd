/*
 * Lets the user pick a signed strength between -1 and +1 for a named image command, using a slider
 * and a text field kept in step, preview the result, and then apply or discard it. internalAction
 * resets the value to 0 and installs a new toolbar from getMainBar. The toolbar's slider and text
 * field both route through updateChange and then viewChange. getCommand appends the current value
 * to the command name, or returns null at 0. Cancel calls finish, and Ok's afterCommand hook does
 * too; finish restores the applet's default bars and clears the image transform.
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
 *
 * Direct editing of an image transformation, such as rotate, converting to black/white,
 * changing contrast etc.
 *
 * <pre>
 *
 *  Available parameters:
 *
 *  command
 *
 *    Command name, without trailing argument value.
 *
 *    Example: blackwhite
 *
 * </pre>
 *
 * @see ImageAppletAction
 *
 * @see CommandImageAppletAction
 */
@PublicApi
public class SliderEditImageAppletAction
    extends ImageAppletAction
    implements DynamicCommand
{

    /**
     * Command name from the "command" parameter; getCommand appends the numeric argument to it.
     */
    protected String command;

    /**
     * Reset to 0 by internalAction; updateChange keeps it inside this range, and 0 means there is
     * no command to run.
     */
    protected float change; // -1..+1.

    protected JToolBar toolBar;
    protected JSlider slider;
    protected JTextField textField;

    /**
     * Preview action fired by viewChange; it is never placed on the toolbar.
     */
    protected ImageAppletAction viewAction;
    protected ImageAppletAction okAction;
    protected ImageAppletAction cancelAction;

    /**
     * Set only while setSliderValue runs, so the ChangeEvent that setValue fires is not fed back
     * into updateChange.
     */
    protected boolean blockSliderEvent;

    /**
     * @param params The action's parameters, supplied via the JSP taglib.
     */
    public void init(String name,
                     String iconFileName,
                     ImageApplet applet,
                     Map params)
        throws Exception
    {
        super.init(name, iconFileName, applet, params);
        this.command = initCommand(params);
    }


    /**
     * Available parameters:
     *
     * command
     *
     *   Command name, without trailing argument value.
     *
     *   Example: blackwhite
     *
     * @param params The action's parameters, supplied via the JSP taglib.
     * @return Command name; note that a float +/-argument follows this, depending on the
     * value selected via the slider.
     */
    protected String initCommand(Map params) throws Exception
    {
        return (String) params.get("command");
    }


    /**
     * Returns command to execute, including argument, or null if
     * the currently selected slider value is 0.
     */
    public String getCommand()
    {
        // At 0 there is nothing to apply, so callers get null instead of a command with a zero
        // argument.
        if (this.change == 0.0f) {
            return null;
        }
        // String concatenation of the float: command blackwhite with change 0.25 gives
        // blackwhite0.25, and with -0.5 gives blackwhite-0.5; positive values get no plus sign.
        return this.command + this.change;
    }


    protected void internalAction(ActionEvent ev)
        throws Exception
    {
        // Each activation starts from no change, which matches the new slider's default middle
        // position 50 and the field's +0.00.
        this.change = 0.0f;
        this.blockSliderEvent = false;
        // getMainBar builds a new toolbar with new controls every time, replacing the fields left
        // by an earlier activation.
        this.applet.setMainBar(getMainBar());
        this.applet.setStatusBarLabel(getName());
        this.applet.hideDerivativeSelect();
    }

    protected void finish()
        throws Exception
    {
        // Undoes internalAction: the derivative selector comes back, the default bars replace the
        // slider toolbar and the previewed transform is cleared.
        this.applet.showDerivativeSelect();
        this.applet.restoreDefaultBars();
        this.applet.setImageTransform(null);
    }


    protected JToolBar getMainBar()
        throws Exception
    {
        this.toolBar = this.applet.createToolBar();

        // Default JSlider range is 0..100 with value 50; getSliderValue and setSliderValue map
        // that onto -1..+1.
        this.slider = new JSlider();
        this.slider.addChangeListener(new SliderChangeListener());
        this.toolBar.add(this.slider);

        this.textField = new JTextField("+0.00", 3);
        // Pressing Enter and leaving the field both parse the text and fire a preview; text that
        // fails updateChange's checks leaves change and the slider as they were, but the preview
        // still runs.
        this.textField.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    try {
                        updateChange(getTextFieldValue(), textField);
                        viewChange();
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        );
        this.textField.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent ev)
                {
                    try {
                        updateChange(getTextFieldValue(), textField);
                        viewChange();
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        );
        this.toolBar.add(this.textField);

        // Both command actions receive this object as dynamicCommand and differ only in
        // callServer: false for the preview run by viewChange, true for Ok.
        Map viewParams = new HashMap();
        viewParams.put("dynamicCommand", this);
        viewParams.put("callServer", "false");
        this.viewAction = new CommandImageAppletAction();
        this.viewAction.init("dummyViewLabel", null, this.applet, viewParams);

        Map okParams = new HashMap();
        okParams.put("dynamicCommand", this);
        okParams.put("callServer", "true");
        // Ok's afterCommand hook calls finish to leave the edit mode.
        this.okAction = new CommandImageAppletAction() {
            protected void afterCommand(ActionEvent ev)
                throws Exception
            {
                finish();
            }
        };
        this.okAction.init(this.applet.langUtil.get("Ok"),
                           null,
                           this.applet,
                           okParams);
        this.toolBar.add(this.okAction);

        // Cancel applies nothing; it only calls finish.
        this.cancelAction = new ImageAppletAction()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            };
        this.cancelAction.init(this.applet.langUtil.get("Cancel"),
                               null,
                               this.applet,
                               null);
        this.toolBar.add(this.cancelAction);

        return this.toolBar;
    }

    protected void viewChange()
    {
        this.viewAction.actionPerformed(null);
    }

    protected void updateChange(float change,
                                Component changer)
        throws Exception
    {
        // An unchanged value leaves both widgets untouched.
        if (change == this.change) {
            return;
        }
        // Out-of-range input, such as the -99 fallback of getTextFieldValue, is ignored and the
        // widgets keep their previous state.
        if (change < -1.0f || change > +1.0f) {
            return;
        }
        this.change = change;
        // Only the widget that did not originate the change is rewritten, so the user's own input
        // is not overwritten.
        if (changer != this.textField) {
            setTextFieldValue(this.change);
        }
        if (changer != this.slider) {
            setSliderValue(this.change);
        }
    }

    protected float getSliderValue()
        throws Exception
    {
        // Maps 0..100 onto -1..+1: 0 gives -1, 50 gives 0 and 75 gives 0.5.
        return (this.slider.getValue() / 50.0f) - 1.0f;
    }

    protected void setSliderValue(float value)
        throws Exception
    {
        this.blockSliderEvent = true;
        // Inverse mapping, rounded to an int position: 0.25 gives 62.5 and so 63, which reads back
        // as 0.26.
        this.slider.setValue(Math.round(50.0f * value + 50.0f));
        this.blockSliderEvent = false;
    }

    protected float getTextFieldValue()
        throws Exception
    {
        // The -99 fallback lies outside -1..+1, so updateChange discards it.
        return Util.strToFlt(this.textField.getText(), -99.0f);
    }

    protected void setTextFieldValue(float value)
        throws Exception
    {
        // Rounds half up to three decimals: 0.6666 gives floor(666.6 + 0.5) = 667, shown as 0.667.
        float trunc = (float) (Math.floor(value * 1000.0 + 0.5) / 1000.0);
        this.textField.setText(String.valueOf(trunc));
    }

    protected class SliderChangeListener
        implements ChangeListener 
    {
        public void stateChanged(ChangeEvent ev) {

            if (blockSliderEvent) {
                // The 'blockSliderEvent' flag is set whenever we change
                // the slider via setValue().
                return;
            }
            try {
                // Passes the slider as the source, so updateChange rewrites only the text field.
                updateChange(getSliderValue(), slider);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            if (!slider.getValueIsAdjusting()) {
                // Dragging the slider produces a stream of events; the
                // transformation is only viewed once the drag has ended.
                viewChange();
            }
        }
    }
}
