/*
 * Reports the settings held in an Apache HttpClient SyncBasicHttpParams object as a list of "name
 * : value" strings, exposed through the HttpParamsStatusMBean management interface.
 */
package com.dorvavia.cm.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.params.SyncBasicHttpParams;

public class HttpParamsStatus implements HttpParamsStatusMBean
{
    SyncBasicHttpParams _httpParams;
    
    public HttpParamsStatus(SyncBasicHttpParams httpParams)
    {
        _httpParams = httpParams;
    }

    public List<String> getHttpParams()
    {
        Set<String> names = _httpParams.getNames();
        
        // The list is sized to the parameter count, and its order is whatever order the name set
        // iterates in.
        ArrayList<String> paramAndValue = new ArrayList<String>(names.size());
        
        for (String name : names) {
            Object obj = _httpParams.getParameter(name);
            
            // String.valueOf turns a null parameter value into the text "null" instead of failing.
            paramAndValue.add(name + " : " + String.valueOf(obj));
        }
        
        return paramAndValue;
    }
}
