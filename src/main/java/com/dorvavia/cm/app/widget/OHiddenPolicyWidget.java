/*
 * Keeps a single value in a hidden form field: initSelf creates the OHidden child and formats the
 * "value" policy parameter as a default, and initValueFromPolicy fills the field from the stored
 * value or that default.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

@PublicApi
public class OHiddenPolicyWidget
    extends
        OSingleValuePolicyWidget
    implements
        Viewer,
        Editor
{
    protected final static String CLASS = OHiddenPolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Widget for rendering.
     */
    protected OHidden hiddenWidget;
    
    private String defaultValue;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        hiddenWidget = new OHidden();
        addAndInitChild(oc, hiddenWidget);
        
        // The parameter, empty when absent, is formatted against the context's message bundle
        // before use.
        defaultValue = LocaleUtil.format(PolicyUtil.getParameter("value", "", getPolicy()), oc.getMessageBundle());
    }

    public void initValueFromPolicy()
        throws CMException
    {
        boolean reRead = PolicyUtil.getParameterAsBoolean("rereadValue", false, getPolicy());
        
        String value = getSingleValued().getValue();
        
        // With rereadValue set the default always wins, so a stored "abc" is replaced; without it
        // only a null or empty stored value is.
        if (value == null || value.length() == 0 || reRead) {
            value = defaultValue;
        }
        
        hiddenWidget.setText(value);
    }

    public String getValue()
    {
        return hiddenWidget.getText();
    }

    public OWidget getChildWidget()
    {
        return hiddenWidget;
    }
        
    public void releaseSelf()
    {
        super.releaseSelf();
        
        hiddenWidget = null;
    }
}
