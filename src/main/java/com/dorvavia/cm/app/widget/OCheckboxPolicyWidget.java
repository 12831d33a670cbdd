/*
 * Binds a boolean CheckboxPolicy to an OCheckbox. initSelf creates the checkbox,
 * initValueFromPolicy copies the policy's checked state into it, storeSelf writes the state back,
 * and getValue reports it as "true" or "false". The checkbox is disabled unless the content
 * session mode is 2. initSelf must run before the other methods, which use checkboxWidget, and
 * releaseSelf clears it.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OCheckboxPolicyWidget extends OSingleValuePolicyWidget
    implements Viewer, Editor
{
    protected static final String CLASS = OCheckboxPolicyWidget.class
        .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected OCheckbox checkboxWidget;

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        checkboxWidget = new OCheckbox();

        // disable widget if not editing checkbox
        if (getContentSession().getMode() != 2)
        {
            checkboxWidget.setEnabled(false);
        }

        addAndInitChild(oc, checkboxWidget);
    }

    /**
     * Logs the actual and expected class names and returns null when the policy is not a
     * CheckboxPolicy.
     */
    protected CheckboxPolicy getCheckboxPolicy()
    {
        try
        {
            return (CheckboxPolicy) getPolicy();
        }
        catch (ClassCastException cce)
        {
            logger.logp(Level.WARNING, CLASS, "getCheckboxPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName()
                    + " expected "
                    + CheckboxPolicy.class.getName(), cce);
        }

        return null;
    }

    public void initValueFromPolicy()
        throws CMException
    {
        checkboxWidget.setChecked(getCheckboxPolicy().getChecked());
    }

    public void storeSelf()
        throws CMException
    {
        getCheckboxPolicy().setChecked(checkboxWidget.isChecked());
    }

    public void releaseSelf()
    {
        super.releaseSelf();
        checkboxWidget = null;
    }

    public String getValue()
    {
        // Returns the string "true" or "false" for the checkbox state.
        return new Boolean(checkboxWidget.isChecked()).toString();
    }

    public OWidget getChildWidget()
    {
        return checkboxWidget;
    }

}
