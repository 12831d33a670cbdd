/*
 * Keeps the flow event listeners of one widget and answers listener lookups by type; parent
 * lookups are passed to the owning widget.
 */
package com.dorvavia.orchid.event.impl;

import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FlowEventTrigger;
import com.dorvavia.orchid.widget.OWidget;

import java.util.ArrayList;
import java.util.List;

public class FlowEventTriggerDelegate implements FlowEventTrigger
{
    private List<FlowEventListener> flowEventListeners;
    
    
    private OWidget owner;

    
    public FlowEventTriggerDelegate(OWidget owner)
    {
        this.owner = owner;
        flowEventListeners = new ArrayList<FlowEventListener>();
    }
    
    
    
    
    public List<FlowEventListener> getEventListeners(Class c)
    {
        // Only an exact FlowEventListener class match returns the stored list; any other class
        // gets a new empty list, so additions to it are lost.
        if(c.equals(FlowEventListener.class))
        {   
            return getFlowEventListeners();
        }
        else
        {
            return new ArrayList<FlowEventListener>();
        }
    }
    
    
    
    
    
    public List<FlowEventListener> getFlowEventListeners()
    {
        // Recreates the list if it was null, so callers always get a live list.
        if(flowEventListeners==null)
        {
            flowEventListeners = new ArrayList<FlowEventListener>();
        }
        
        return flowEventListeners;
    }
    
    
    public void addFlowEventListener(FlowEventListener l)
    {
        getFlowEventListeners().add(l);
    }
    
    
    public OWidget getParent()
    {
        // Requires a non-null owner.
        return owner.getParent();
    }
}
