/*
 * Pairs the name of a javascript function with the single value to pass to it; processEvent
 * returns it, and both parts are fixed at construction.
 */
package com.dorvavia.orchid.ajax;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class JSCallback
{
    private final String functionName;
    /**
     * Typed as Object, so any value can be handed over; nothing here turns it into javascript.
     */
    private final Object functionParameter;
    
    public JSCallback(String functionName, Object functionParameter)
    {
        this.functionName = functionName;
        this.functionParameter = functionParameter;
    }
    
    public String getFunctionName()
    {
        return functionName;
    }
    
    public Object getFunctionParameter()
    {
        return functionParameter;
    }
}
