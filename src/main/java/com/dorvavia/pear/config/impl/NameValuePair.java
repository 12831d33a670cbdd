/*
 * Splits a name=value string at its first '=' into a name and a value.
 */
package com.dorvavia.pear.config.impl;

import java.util.logging.Logger;

public class NameValuePair
{
    protected static final String CLASS = NameValuePair.class.getName();
    protected static Logger logger = Logger.getLogger( CLASS );
    
    String name;
    String value;
    
    public NameValuePair(String pair) {
        int middle = pair.indexOf('=');
        // Rejects a string with no '=' (index -1) or with an empty name (index 0); for example,
        // a=b=c gives name a and value b=c, and key= gives an empty value.
        if (middle<=0||middle>=pair.length()) {
            throw new IllegalArgumentException("No '=' in argument, can't parse");
        }
        name = pair.substring(0,middle);
        value = pair.substring(middle+1);
        
    }
    
    public String getName() {
        return name;
    }
    
    public String getValue() {
        return value;
    }
    
}
