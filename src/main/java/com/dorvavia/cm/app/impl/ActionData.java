/*
 * An action record whose string values are set and read by key name.
 */
package com.dorvavia.cm.app.impl;

import java.util.Iterator;

public interface ActionData {
    public String getAction();
    
    public String getValue(String key);  
    
    public void setValue(String key, String value);
    
    public Iterator getValueKeys();
}
