package com.dorvavia.cm.app;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface that specifies how a policy (container) should
 * be viewed in a visual context.
 */
@PublicApi
public interface PolicyWidget
{
    /**
     * Sets the ContentSession for this PolicyWidget.
     * @param session   the widgets ContentSession
     */
    public void setContentSession(ContentSession session);

    /**
     * Returns the ContentSession for this PolicyWidget.
     * @return  the widgets ContentSession
     */
    public ContentSession getContentSession();

    /**
     * Sets the policy that this PolicyWidget uses.
     * Can only set one Policy for each instance.
     */
    public void setPolicy(Policy policy);

    /**
     * Returns the policy for this widget.
     *
     * @return  the policy
     */
    public Policy getPolicy();

    /**
     * Initializes this widget from the associated Content.
     */
    public void initValueFromPolicy() throws CMException;

    /**
     * Stores the content's current uncomitted state.
     */
    public void store() throws CMException;

    /**
     * Validates the data in all the sub widgets of this widget
     *
     * @return  PrepareResult
     */

    public PrepareResult validate() throws CMException;

    /*
     * Get the name of this widget
     */
    String getName();

    /*
     * Set the name of this widget
     */
    void setName(String name);

    /**
     * Get the name thatthis widget has relative the parent
     */
    String getRelativeName();

    /**
     * Set by callers through setParentPolicyWidget; getRelativeName is the name relative to this
     * parent.
     */
    PolicyWidget getParentPolicyWidget();
    
    void setParentPolicyWidget(PolicyWidget widget);
    
    /**
     * Same registry type as ContentSession.getSessionListenerRegistry; its listeners receive
     * SessionEvents.
     */
    public SessionListenerRegistry getSessionListenerRegistry();
}
