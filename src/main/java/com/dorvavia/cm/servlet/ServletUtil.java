/*
 * Builds ConfigRead maps from filter init parameters, from the components of a content resource,
 * or from another ConfigRead. The two getSubConfig methods keep only names that start with a
 * case-sensitive prefix and drop that prefix from the stored keys.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterConfig;

/**
 * This class contains static methods that are useful to web application
 * developer components running in a servlet container.
 */
@PublicApi
public class ServletUtil
{
    public static ConfigRead getSubConfig (String prefix, FilterConfig config) {
        Map subConfig = new HashMap();

        // Example: prefix db. with parameter db.url gives key url, and a parameter named exactly
        // db. gives an empty key.
        int prefixLength = prefix.length();
        Enumeration pNames = config.getInitParameterNames();
        
        while (pNames.hasMoreElements()) {
            String pName = (String)pNames.nextElement();
            
            if (pName.startsWith(prefix)) {
                String pValue = config.getInitParameter(pName);
                subConfig.put(pName.substring(prefixLength), pValue);
            }
        }

        return new ConfigReadMap(subConfig);
    }

    public static ConfigRead getConfig (ContentRead siteContent, String resourceName) throws CMException
    {
        Map config = new HashMap();

        // Gives one entry per component of the named resource, keyed by component name;
        // CMException from the content propagates to the caller.
        String[] componentNames = siteContent.getComponentNames(resourceName);
        
        for (int i = 0; i < componentNames.length; i++) {
            String value = siteContent.getComponent(resourceName, componentNames[i]);
            config.put(componentNames[i], value);                        
        }

        return new ConfigReadMap(config);
        
    }
    
	public static ConfigRead getSubConfig(String prefix, ConfigRead configRead) {
		 Map subConfig = new HashMap();

		 Iterator names = configRead.getAllNames().iterator();
		 
		 while (names.hasNext()) {
			 String name = (String) names.next();
	            
			 // Same rule as the filter variant, applied to every name the source ConfigRead
			 // reports.
			 if (name.startsWith(prefix)) {
				 String value = configRead.getString(name);
				 subConfig.put(name.substring(prefix.length()), value);
			 }
		 }

		 return new ConfigReadMap(subConfig);
     
	}
}
