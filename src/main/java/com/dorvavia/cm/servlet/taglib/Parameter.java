/*
 * JSP tag that adds one name/value pair to its enclosing ParameterTag, such as Link, when the tag
 * ends. Both attributes are required, and each is evaluated as an expression when written as
 * ${...} and then converted to a String.
 */
package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.jsp.JspException;

import java.util.Objects;

/**
 * Adds parameters into the parents parameter table.
 */
@PublicApi
public class Parameter
    extends SimpleTagSupport
{
    /** Parameter Name */
    private String _name;
    /** Parameter Value */
    private String _value;

    /**
     * Parameter Name.
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Parameter Value.
     */
    public void setValue(String value)
        throws JspException
    {
        _value = value;
    }

    protected String getName()
        throws JspException
    {
        // Objects.toString with a null default keeps a null evaluation as null instead of turning
        // it into the text "null".
        return _name != null ? Objects.toString(evaluate(_name), null) : null;
    }

    protected String getValue()
        throws JspException
    {
        return _value != null ? Objects.toString(evaluate(_value), null) : null;
    }

    public void release()
    {
        super.release();
        _name = null;
        _value = null;
    }

    public int doEndTag()
        throws JspException
    {
        try {
            // The cast comes first, so a parent that is not a ParameterTag raises
            // ClassCastException, rethrown below as JspException. The missing-attribute checks
            // test the raw strings, before any evaluation.
            ParameterTag pTag = (ParameterTag)getParent();

            // Check name
            if (_name == null)
                throw new JspException("param 'name' missing");

            // Check value
            if (_value == null)
                throw new JspException("param 'value' missing");

            // Add to parent
            pTag.addParameter(getName(), getValue());
            return EVAL_PAGE;
        } catch (ClassCastException cce) {
            throw new JspException("Parent tag is not instance of " + ParameterTag.class.getName(), cce);
        }
    }
}
