package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A simple holder for a boolean value, typically a check button in the Dorvavia
 * Editor interface. 
 * The true value is represented by "true" (case insensitive), and
 * everything else non-empty as false.
 * <br/>
 * A checkbox has two optional parameters. One is called checked, which is
 * the default value if the Policy is empty. This parameter should be set to
 * true or false, and if something else, it will be treated as false.
 * The second parameter is defaultModelPath. This can be set to a specific
 * model path, that will be used to populate this policy if it is empty.
 * The model path must contain an attribute that can be evaluated to a boolean
 * or text containing boolean values, or nothing, otherwise it will
 * fail.
 */
@PublicApi
public class CheckboxPolicy extends SingleValuePolicy
    implements CheckboxModelTypeDescription, BooleanValuePolicy
{
    /**
     * Used only when the stored value is empty, the model path gives nothing, and no "checked"
     * parameter is set.
     */
    private static final boolean DEFAULT_VALUE = false;

    /**
     * The parameter name corresponding to the checked attribute.
     */
    public final static String DEFAULT_VALUE_PARAMETER = "checked";

    /**
     * Indicates whether the box is checked or not
     *
     * @return true if the box is checked, false otherwise
     */
    @Override
    public boolean getChecked() throws CMException
    {
        // This calls super.getValue because this class's getValue calls getChecked, and calling it
        // here would recurse without end.
        String checkedString = super.getValue();
        Boolean checked = null;

        // A stored value always wins over the defaults; "TRUE" counts as checked, while "yes" or
        // "1" count as not checked.
        if (checkedString != null && checkedString.equalsIgnoreCase("true")) {
            checked = true;
        } else if (checkedString != null &&
                   checkedString.equalsIgnoreCase("false")) {
            checked = false;
        } else if (checkedString != null && checkedString.length() != 0){
            // everything else is considered not checked
            checked = false;
        } else {
            // If it is empty, we check the model path
            checked = getDefaultFromModelPath(checked);
            
            // The "checked" parameter is only consulted when the model path is absent or yields
            // null.
            if (checked == null) {
                // no value from the model path,
                // use the default parameter values
                checked = PolicyUtil.getParameterAsBoolean(
                    DEFAULT_VALUE_PARAMETER, DEFAULT_VALUE, this);
            }
        }

        return checked;
    }

    /**
     * Gets the default value from the model.
     */
    private Boolean getDefaultFromModelPath(Boolean checked)
        throws CMException
    {
        // Without defaultModelPath the argument is returned unchanged, which is null when called
        // from getChecked.
        String modelPath = PolicyUtil.getParameter(
            "defaultModelPath", null, this);
        if (modelPath != null) {
            Object valueFromModel = DefaultValueUtil.getValueFromModel(this,
                    modelPath);

            if (valueFromModel instanceof Boolean) {
                checked = (Boolean) valueFromModel;
            } else if (valueFromModel instanceof String) {
                // Boolean.parseBoolean only gives true for "true" in any case; any other text
                // gives false.
                checked = Boolean.parseBoolean((String) valueFromModel);
            } else if (valueFromModel == null) {
                // leave checked at its original value
            } else {
                // Any other value type makes getChecked fail instead of falling back to the
                // parameter.
                throw new ClassCastException(String.format(
                    "Value '%s' at %s in %s can't be parsed as a boolean",
                    valueFromModel, modelPath, getContentId()));
            }
        }
        return checked;
    }

    @Override
    public String getValue() throws CMException
    {
        // This always returns "true" or "false", never empty, because the defaults have already
        // been applied.
        return Boolean.toString(getChecked());
    }

    /**
     * Sets the state of the checkbox
     *
     * @param checked A boolean true or false value, representing the state
     */
    public void setChecked(boolean checked) throws CMException
    {
        // The value is stored as "true" or "false", which getChecked reads back exactly.
        setValue((new Boolean(checked)).toString());
    }

    @Override
    public boolean getBooleanValue()
        throws CMException
    {
        return getChecked();
    }

    @Override
    public void setBooleanValue(boolean b) throws CMException
    {
        setChecked(b);
    }
}
