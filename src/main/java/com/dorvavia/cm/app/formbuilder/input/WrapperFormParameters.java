/*
 * Adapts an HTTP servlet request to FormParameters for one policy. Each local name is prefixed
 * with the policy name and a dot before lookup, and defaults are returned only when the request
 * has no such parameter. Defaults live in a per-instance map keyed by local name, so
 * setDefaultValue and setDefaultValues overwrite each other for the same name. Reads go through
 * get as well as the named getters, while the Map mutators throw UnsupportedOperationException.
 */
package com.dorvavia.cm.app.formbuilder.input;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WrapperFormParameters implements FormParameters
{
    private final HttpServletRequest request;
    private final String policyName;
    /**
     * Holds either a String or a String[] per local name; the getters convert between the two
     * forms.
     */
    private Map defaultValueMap = new HashMap(); 
    
    public WrapperFormParameters(HttpServletRequest request,
                                 Policy policy)
    throws CMException
    {
        this.request = request;
        this.policyName = policy.getPolicyName();
    }                                 
                                 
    public String getParameterValue(String localParameterName)
    {
        // For policy name "contact" and local name "inputText" this reads request parameter
        // "contact.inputText".
        String parameterName = policyName + "." + localParameterName;
        
        String value = request.getParameter(parameterName); 
        
        // Only a missing parameter falls back to defaults; an empty string sent in the request is
        // returned as is.
        if (value == null)
        {
            Object defaultValue = defaultValueMap.get(localParameterName);
            if (defaultValue instanceof String)
            {
                value = (String)defaultValue;
            }
            else if (defaultValue instanceof String[]) 
            {  
                String defaultStrings[] = (String[])defaultValue;
                // An empty default array leaves the result null.
                if(defaultStrings.length > 0)
                {
                    value = defaultStrings[0];
                } 
            }
        }
        
        return value;
    }

    /**
     * Returns null when there is neither a request value nor a default value for the parameter
     */
    public String[] getParameterValues(String localParameterName)
    {
        String parameterName = policyName + "." + localParameterName;
        
        String [] values = request.getParameterValues(parameterName);
        
        if (values == null)
        {            
            Object defaultValue = defaultValueMap.get(localParameterName);
            if (defaultValue instanceof String)
            {
                // A single default is wrapped in a one-element array.
                return new String[] { (String)defaultValue };
            }
            else if(defaultValue instanceof String[]) 
            {
               // The stored default array itself is returned, so changes made by the caller affect
               // later reads.
               return (String[])defaultValue;
            }   
        }            
        
        return values;
    }

    public void setDefaultValues(String localParameterName, String[] defaultValues)
    {
        defaultValueMap.put(localParameterName, defaultValues);
        
    }

    public void setDefaultValue(String localParameterName, String defaultValue)
    {
        defaultValueMap.put(localParameterName, defaultValue);
    }
    public void clear()
    {
       throw new UnsupportedOperationException();
    }

    public boolean containsKey(Object key)
    {
        return false;
    }

    public boolean containsValue(Object value)
    {
        return false;
    }

    public Set entrySet()
    {
        return null;
    }

    public Object get(Object key)
    {
        
        // The key must be a String, otherwise the cast throws ClassCastException; the result is
        // the single value, not the array.
        return getParameterValue((String)key);
    }

    public boolean isEmpty()
    {
        return false;
    }

    public Set keySet()
    {
        return null;
    }

    public Object put(Object key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public void putAll(Map t)
    {
        throw new UnsupportedOperationException();
    }

    public Object remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    public int size()
    {
       return 1;
    }

    public Collection values()
    {
        return null;
    }

  
}
