package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.RadioButtonPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.ORadioButtonInput;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget designed to render a RadioButtonPolicy as a group of radio buttons.
 *
 */
@PublicApi
public class  ORadioButtonGroupPolicyWidget
    extends OSimplePolicyWidget
    implements Viewer, Editor
{
    protected static final String CLASS = ORadioButtonGroupPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private boolean horizontalRendering = false;

    /**
     * An embedded Widget that actually renders the full set of Radio Buttons. <br>
     * <br>
     * <ul>Needs to know: <br>
     * <li>- Captions to display
     * <li>- Values for each caption
     * <br>
     * <li>- How to render vertically/horizontally
     * </ul>
     */
    protected ORadioGroup radioButtonGroup;

    /**
     * Initializes the widget with the proper configuration.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The group is created before horizontalRendering is read. That is fine because
        // OInternalRadioGroup reads the outer field only at render time.
        radioButtonGroup = createRadioGroup();
        horizontalRendering = PolicyUtil.getParameterAsBoolean(
            "horizontalRendering", false, getRadioButtonPolicy());

        // only editable in edit mode (2)
        if(getContentSession().getMode() != 2) {
            radioButtonGroup.setEnabled(false);
        }

        addAndInitChild(oc, radioButtonGroup);

        // Values are bound internally to ORadioButtonInput instances
        RadioButtonPolicy policy = getRadioButtonPolicy();
        // getOptions returns three parallel arrays: labels at index 0, values at 1 and images at
        // 2. They share the same position i, so values and images must be at least as long as
        // labels.
        Object[] optionData = policy.getOptions();

        String[] labels = (String[])optionData[0];
        String[] values = (String[])optionData[1];
        String[] images = (String[])optionData[2];

        for (int i = 0; i < labels.length; i++) {

            // Make sure labels are localized if applicable
            labels[i] = LocaleUtil.format(labels[i], oc.getMessageBundle());
            ORadioButtonInput radioButton = radioButtonGroup.addOption(labels[i], values[i], oc);
            radioButton.setImage(images[i]);
        }
    }

    /**
     * Returns the policy as a RadioButtonPolicy
     * @return the Radiobutton Policy represented by this Widget
     */
    protected RadioButtonPolicy getRadioButtonPolicy() {
        // Logs a warning and returns null when the policy is not a RadioButtonPolicy.
        try {
            return (RadioButtonPolicy)getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getRadioButtonPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + RadioButtonPolicy.class.getName(), cce);
            return null;
        }
    }

    public void initValueFromPolicy() throws CMException {
        radioButtonGroup.setChecked(getRadioButtonPolicy().getValue());
    }

    public OWidget getChildWidget() {
        return radioButtonGroup;
    }

    public void storeSelf() throws CMException {
        // The checked value is written back as the policy value.
        getRadioButtonPolicy().setValue(radioButtonGroup.getCheckedValue());
    }

    // Simple ORadioGroup factory. Can be used to decorate the ORadioGroup.
    protected ORadioGroup createRadioGroup() {
        return new OInternalRadioGroup();
    }

    /**
     * Renders each RadioButtonInput in its own div, marked as horizontal
     * when horizontal rendering is configured.
     */
    private class OInternalRadioGroup extends  ORadioGroup  {

        /**
         * Wraps each radio button in its own div inside an outer div. Horizontal layout only adds
         * the 'horizontal' class to each inner div; positioning is left to the stylesheet.
         */
        public void localRender(OrchidContext oc) throws IOException, OrchidException {
            Device device = oc.getDevice();
            Iterator radioButtonIter = getRadioButtons().iterator();
            device.print("<div>");
            while(radioButtonIter.hasNext()) {
                device.print("<div");
                if( horizontalRendering )
                    device.print(" class='horizontal' ");
                device.println(" >");
                ORadioButtonInput radioButton = (ORadioButtonInput)radioButtonIter.next();
                radioButton.render(oc);
                device.print("</div>");
            }
            device.print("</div>");
        }
    }
}
