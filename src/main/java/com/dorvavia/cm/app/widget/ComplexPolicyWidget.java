package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * ComplexPolicyWidget is a policy widget that has child policy widgets.
 * <p>
 * Note: You should be careful to call the {@link PrepareCallback prepare callback} of the content 
 * session if you add PolicyWidgets to the complex widget. 
 * Otherwise you will get errors when validation the editor,
 * <p>
 * See {@link #initChildPolicyWidgets(OrchidContext)} and {@link #addAndInitChildPolicyWidget(OrchidContext, OPolicyWidget)}
 */
@PublicApi
public interface ComplexPolicyWidget extends OPolicyWidget
{
    /**
     * Initializes the child PolicyWidgets and adds them using the
     * {@link PrepareCallback prepare callback} of the content session if the
     * content session is not null.
     */
    public void initChildPolicyWidgets(OrchidContext oc)
            throws CMException, OrchidException;
    
    /**
     * 
     * @return the {@link OPolicyWidget}'s that are children (nested) of complex policy widget.  
     */
    public Iterator getChildPolicyWidgets();
    
    /**
     * Add a child widget and initialize it. The widget will be added using the
     * prepare callback of the editor.
     * 
     * Subclasses can override this method to add custom handling of child
     * policywidgets
     * 
     * @param oc
     *            OrchidContext
     * @param policyWidget
     *            the PolicyWidget to be added and initialized with oc.
     */
    public void addAndInitChildPolicyWidget(OrchidContext oc,
            OPolicyWidget policyWidget) throws CMException, OrchidException;
}
