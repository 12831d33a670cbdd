package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

/**
 * Policy class to store data for a radio button type input control. This policy
 * class only holds the essential parts of the component one would be
 * concerned with on the server side. Other properties, such as the display
 * properties, are passed directly to the corresponding template.
 * 
 * The selected value is stored in the component "selected". The possible
 * values are read from the parameters "label_0", "value_0", "image_0" and so on.
 * 
 * There can optionally be a single option displayed with the label "None" first
 * in the list, controlled by the parameter "hasNoneOption".
 */
@PublicApi
public class RadioButtonPolicy extends ChildlessPolicyImplBase implements
        SingleValued {

    /**
     * List - human readable string for each value
     */
    protected ArrayList optionLabels;

    /**
     * List - the different values the radio button can store
     */
    protected ArrayList optionValues;

    /** List - url:s to images for each option */
    protected ArrayList optionImages;

    /** The default value - a number pointing out which button is checked */
    protected int defaultOption;

    /** The default value - the actual value of the button pointed out */
    protected String defaultValue;

    /**
     * If there is a "none" likethis option, this string is used as the label of
     * that option; defaults to cm.label.None.
     */
    protected String noneLabel;

    /** The value for the none value */
    protected String noneValue;

    /**
     * an imageurl for the none option; not used if it is the empty string
     */
    protected String noneImage;

    /**
     * If true, a "None" option is added to the options first.
     */
    protected boolean hasNoneOption;

    /** used for checking if we ever got past the first init method */
    protected boolean initialized = false;

    /** Name of the component for value */
    public final static String VALUE_COMPONENT = "selected";

    /** Default value for the multi valued parameter. */
    protected final static boolean DEFAULT_MULTI_VALUED = false;

    /*****************************************************************************************
     * 
     * Protected methods
     * 
     */

    protected void initOnDemand() {
        // The parameter shares its name with the value component, but here it is read as an option
        // index. -1 when unset matches no option, because indices start at 0.
        defaultOption = PolicyUtil.getParameterAsInt(VALUE_COMPONENT, -1, this);

        // Will return false if unset.
        hasNoneOption = PolicyUtil.getParameterAsBoolean(
                "hasNoneOption", DEFAULT_MULTI_VALUED, this);

        // These default to the empty string. An empty noneLabel on its own does not add a "none"
        // option.
        noneLabel = PolicyUtil.getParameter("noneLabel", "", this);
        noneValue = PolicyUtil.getParameter("noneValue", "", this);
        noneImage = PolicyUtil.getParameter("noneImage", "", this);

        // readOptions depends on hasNoneOption and the none fields set above, so they must be read
        // first.
        readOptions();

        // Set only after readOptions returns. If a read throws, the next getter runs the whole
        // initialization again.
        initialized = true;
    }

    /**
     * Read the options from the parameters and create the lists holding the
     * options, i.e. all the alternative labels and their corresponding values.
     */
    protected void readOptions() {
        // creating the option lists
        optionLabels = new ArrayList();
        optionValues = new ArrayList();
        optionImages = new ArrayList();

        // A "none" option is added first if it is wanted or if a none label
        // is given.
        if (hasNoneOption || (noneLabel != null) && (noneLabel.length() != 0)) {
            // The none option was requested without a label, so the "cm.label.None" key is used.
            // getNoneLabel then returns that key rather than "".
            if ((noneLabel == null) || (noneLabel.length() == 0)) {
                // Default label if no such label is available:
                noneLabel = "cm.label.None";
            }
            optionLabels.add(noneLabel);
            optionValues.add(noneValue);
            optionImages.add(noneImage);
        }

        // Reading stops at the first index where both label and value are empty. With label_0,
        // label_1 and label_3 set, only two options are read.
        String optionLabel, optionValue, optionImage;
        boolean readOptions = true;
        int i = 0;
        while (readOptions) {

            // read the label and value parameter
            optionLabel = PolicyUtil.getParameter("label_" + i, this);
            optionValue = PolicyUtil.getParameter("value_" + i, this);
            optionImage = PolicyUtil.getParameter("image_" + i, this);

            // We also accept value="" but not label will be assumed to be ""
            // for those.
            if (((optionLabel == null) || (optionLabel.length() == 0)) &&
                    ((optionValue == null) || (optionValue.length() == 0))) {
                readOptions = false;
            } else {
                optionLabels.add(optionLabel);
                optionValues.add(optionValue);
                optionImages.add(optionImage);

                // setting the default value
                if (i == defaultOption) {
                    // If defaultOption is -1 or beyond the last option read, defaultValue stays
                    // null.
                    defaultValue = optionValue;
                }
            }
            i++;
        }
    }

    /*****************************************************************************************
     * 
     * Public methods
     * 
     */

    /**
     * Sets the current value
     */
    public void setValue(String value) throws CMException {
        setComponent(VALUE_COMPONENT, value);
    }

    /**
     * Gets the current value
     */
    public String getValue() throws CMException {
        if (!initialized) {
            initOnDemand();
        }

        String value = getComponent(VALUE_COMPONENT);

        // An empty stored value falls back to the default. So a none option whose noneValue is ""
        // reads back as the default value whenever one exists.
        if ((value == null) || value.length() == 0)
         {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Return a three-element array. The first element is the labels, the
     * second is the values and the third is the images. Important here is that
     * the corresponding elements in the arrays match up.
     */
    public Object[] getOptions() {
        if (!initialized) {
            initOnDemand();
        }

        // The three arrays always have the same length and are index-aligned. The none option,
        // when present, is at index 0.
        return new Object[] {
                optionLabels.toArray(new String[0]),
                optionValues.toArray(new String[0]),
                optionImages.toArray(new String[0]) };
    }

    /**
     * @return the label to use to identify the "no option is selected"
     *         alternative or the empty string if there is no such option.
     */
    public String getNoneLabel() {
        if (!initialized) {
            initOnDemand();
        }

        return noneLabel;
    }

    /**
     * @return the value to use to identify the "no option is selected"
     *         alternative or the empty string if there is no such option.
     */
    public String getNoneValue() {
        if (!initialized) {
            initOnDemand();
        }

        return noneValue;
    }

    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil
                .getLabelOrName(this));

        // The check goes through getValue, so a configured default option satisfies a required
        // field.
        if (PolicyUtil.isRequired(this)) {
            String value = getValue();
            if ((value == null) || (value.length() == 0)) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
            }
        }
        return prepareResult;
    }
}
