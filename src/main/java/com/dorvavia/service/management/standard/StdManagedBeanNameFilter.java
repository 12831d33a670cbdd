/*
 * Records key-value pairs to exclude and answers whether a given pair was recorded. A separate set
 * of keys lets shouldExclude return false at once for any key with no exclusion, without building
 * an entry.
 */
package com.dorvavia.service.management.standard;

import java.util.HashSet;
import java.util.Set;

public class StdManagedBeanNameFilter
{
    Set exclusions = new HashSet();
    
    Set keys = new HashSet();
    
    public boolean shouldExclude(String key, String value)
    {
        if (keys.contains(key))
        {
            return exclusions.contains(new Entry(key, value));
        }
        else
        {
            return false;
        }
    }
    
    public void addExclusion(String key, String value)
    {
        exclusions.add(new Entry(key, value));
        keys.add(key);
    }
    
    private static class Entry
    {
        private String _key;
        private String _value;
        
        public Entry(String key, String value)
        {
            _key = key;
            _value = value;
        }
        
        public boolean equals(Object other)
        {
            if (other instanceof Entry)
            {
                Entry otherEntry = (Entry) other;
                return _key.equals(otherEntry._key) && _value.equals(otherEntry._value);
            }
            else
            {
                return false;
            }
        }
        
        public int hashCode()
        {
            // A null key or value cannot be stored, because both are dereferenced here. A
            // shouldExclude call with a null value for a known key fails the same way.
            return _key.hashCode() ^ _value.hashCode();
        }
    }
}
