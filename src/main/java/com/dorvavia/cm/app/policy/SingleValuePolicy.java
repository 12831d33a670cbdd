/*
 * Stores one string value in a content component whose location depends on the group and name
 * parameters, with an optional default and optional regular-expression validation. initSelf reads
 * group, name and the validator once, and getValue and setValue then pick among four storage
 * locations. With defaultUntilChanged set, reading a missing value returns the default, and a
 * write is dropped when both the stored value and the new value equal the default. prepareSelf
 * checks the required rule and then runs the validator.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.InputValidator;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.impl.InputValidatorAcceptAll;
import com.dorvavia.cm.policy.impl.InputValidatorRegExp;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SingleValuePolicy extends ChildlessPolicyImplBase implements SingleValued {
    public static final String VALUE_COMPONENT = "value";
    public static final String DEFAULT_VALUE_PARAMETER = "default";
    public static final String DEFAULT_VALUE_MODEL_PATH_PARAMETER = "defaultModelPath";
    public static final String USE_DEFAULT_UNTIL_SET = "defaultUntilChanged";
    /**
     * Can be used together with NAME
     */
    public static final String GROUP_PARAMETER = "group";

    public static final String NAME_PARAMETER = "name";

    protected String group;

    protected String name;
    
    private static final String PARAMETER_VALIDATION_EXPRESSION = "validationExpression";
    private static final String PARAMETER_VALIDATION_MESSAGE = "validationMessage";
    
    /**
     * A single-element array caching a default computed from a model path. A null field means not
     * yet computed, while a null element is a cached null result.
     */
    protected String[] defaultValue;
    
    protected InputValidator inputValidator;

    @Override
    public void initSelf() {
        group = PolicyUtil.getParameter(GROUP_PARAMETER, this);
        name = PolicyUtil.getParameter(NAME_PARAMETER, this);
        
        String validationExpression = PolicyUtil.getParameter(PARAMETER_VALIDATION_EXPRESSION, this);
        
        // Without a validation expression every value passes; with one, the message key falls back
        // to cm.field.validationMessage.
        if (validationExpression == null) {
            inputValidator = new InputValidatorAcceptAll();
        } else {
            String validationMessage = PolicyUtil.getParameter(PARAMETER_VALIDATION_MESSAGE, "cm.field.validationMessage", this);
            
            inputValidator = new InputValidatorRegExp(validationExpression, validationMessage);
        }
    }

    public void setValue(String value) throws CMException {
        if (shouldSetBeIgnored(value)) { 
            return;
        }
        
        // The location mirrors getValue. No group and no name uses this policy's value component;
        // a name alone uses a component of that name; a group alone uses value in that content
        // group; both use group/name.
        if (group == null && name == null) {
            setComponent(VALUE_COMPONENT, value);
        } else if (group == null) {
            setComponent(name, value);
        } else if (name == null) {
            getContent().setComponent(group, VALUE_COMPONENT, value);
        } else {
            getContent().setComponent(group, name, value);
        }
    }

    protected final boolean shouldSetBeIgnored(String value) throws CMException {
        // A write is skipped only when default, current and new value are all equal and non-null.
        // For example, with default "a", a current value of "a" and a new value "a", the write is
        // ignored, while a new value "b" is stored. The current value may itself be the default
        // supplied by returnDefaultIfConfigured.
        if (PolicyUtil.getParameterAsBoolean(USE_DEFAULT_UNTIL_SET, false, this)) {
            String def = getDefaultValue();
            String cur = getValue();

            if (def != null && def.equals(cur) &&
                    value != null && value.equals(cur)) {
                return true;
            }
        }

        return false;
    }

    public String getValue() throws CMException {
        if (group == null && name == null) {
            return returnDefaultIfConfigured(getComponent(VALUE_COMPONENT));
        } else if (group == null) {
            return returnDefaultIfConfigured(getComponent(name));
        } else if (name == null) {
            return returnDefaultIfConfigured(getContent().getComponent(group, VALUE_COMPONENT));
        } else {
            return returnDefaultIfConfigured(getContent().getComponent(group, name));
        }
    }

    protected final String returnDefaultIfConfigured(String value)
            throws CMException {
        // Only a null value triggers the fallback; an empty string is returned as stored.
        if (value == null &&
                PolicyUtil.getParameterAsBoolean(USE_DEFAULT_UNTIL_SET, false, this)) {
            return getDefaultValue();
        }

        return value;
    }

    public String getDefaultValue() throws CMException {
        // The cache is bypassed while the content version is committed, so in that state the
        // default is recomputed on each call.
        if (defaultValue == null || 
                getContent().getVersionInfo().isCommitted()) {
            String modelPath = PolicyUtil.getParameter(DEFAULT_VALUE_MODEL_PATH_PARAMETER, null, this);
            
            if (modelPath == null) {
                // Without a model path the plain default parameter is returned, falling back to
                // the empty string, and defaultValue is not filled.
                return PolicyUtil.getParameter(DEFAULT_VALUE_PARAMETER, "", this);
            } else {
                Object object = DefaultValueUtil.getValueFromModel(this, modelPath);
                
                // A non-null model value is cached as text through String.valueOf, and a null
                // model value caches a null default.
                defaultValue = new String[] { object == null ? null : String.valueOf(object) };
            }
        } 
        
        return defaultValue[0];
    }

    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        
        if (PolicyUtil.isRequired(this)) {
            // Required fails on null or empty. The validator still runs afterwards on the same
            // result.
            if (getValue() == null || getValue().length() == 0) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
            }
        }
        
        inputValidator.validate(getValue(), prepareResult);

        return prepareResult;
    }
}
