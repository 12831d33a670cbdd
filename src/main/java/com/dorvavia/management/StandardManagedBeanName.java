package com.dorvavia.management;

import com.dorvavia.application.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This class represents the full class name of a bean that is managed with
 * help of MBeanServer. The name is a standard name defined by
 * {@link javax.management.ObjectName}.
 * 
 *  domain:componentname=value[,name=value,name=value]
 * 
 *  The domain should have reverse domain name format. The domain for all of
 * the beans in this module should be "com.dorvavia" (the string defined by
 * DEFAULT_DOMAIN, see below). This means special characters like dash ("-") is
 * not allowed to occur in the beginning of a component. This is avoided by
 * using the form {component}={componentName} as a key/value pair.
 * 
 */
public class StandardManagedBeanName implements Comparable, ManagedBeanName
{

    /**
     * Default domain for every name; the no-argument constructor starts from it.
     */
    public static final String DEFAULT_DOMAIN = "com.dorvavia";
    
    /**
     * Maps each key, including "domain", to its value. set() never stores null, so every value
     * here is non-null; hashCode() and equals() rely on that.
     */
    private HashMap _values = new HashMap();
    
    public StandardManagedBeanName()
    {
        set("domain", DEFAULT_DOMAIN);
    }
    
    /**
     * Parses the form produced by toString(). Text before the first ':' becomes the domain.
     * Segments without '=' are dropped, and a repeated key keeps its last value. Values cannot
     * contain ',' because a comma always ends the pair.
     */
    public StandardManagedBeanName(String mon)
    {
        this();
        // domain:componentname=value[,name=value,name=value]

        int index = mon.indexOf(":");

        // The domain is taken only when the ':' is not the first character. Otherwise the default
        // domain is removed and parsing starts at 0.
        if (index > 0) {
            set("domain", mon.substring(0,index));
            // Step past the ':' so the first key does not start with it.
            ++index;
        } else {
            set("domain", null);
            index = 0;
        }
        
        while (true) {
            int nextIndex;

            nextIndex = mon.indexOf(",", index);

            if (nextIndex < 0) {
                // The last pair has no trailing comma and runs to the end of the string.
                nextIndex = mon.length();
            }

            if (nextIndex > index) {
                // Take out keyValuePair
                String keyValuePair = mon.substring(index, nextIndex);

                // Create pair
                int equalsIndex = keyValuePair.indexOf("=");
                // Only the first '=' splits the pair, so "a=b=c" gives key "a" and value "b=c". A
                // "domain=x" pair overrides the domain taken before the colon.
                if (equalsIndex >= 0) {
                    String key = keyValuePair.substring(0, equalsIndex);
                    String value = keyValuePair.substring(equalsIndex + 1);

                    set(key, value);
                }
                
                // When index reaches the string's length, the next pass finds nextIndex == index
                // and ends the loop.
                index = nextIndex + 1;
            } else if (nextIndex < mon.length()) {
                // Skip empty pair
                index = nextIndex + 1;
            } else {
                // No more keys in string
                break;
            }
        }
    }

    /**
     * @param application the application that this bean belongs to.
     * @param componentName the name of the component that this bean belongs to (e.g. tomcat, cache-manager).
     * @param detailLevel Detail level (e.g. status, parameters, all)
     * @param group group of bean in application (e.g. cache-manager, module (application)
     * @param beanName (this is the name of the component normally, but for applications it is module)
     */
    public StandardManagedBeanName(Application application, String componentName,
        DetailLevel detailLevel, String group, String beanName) 
    {
        // Starts with the default domain; nothing below changes it.
        this();
        set("host", application.getHostname().getDomainlessHostname());
        set("application", application.getName());
        set("module", "local");
        set("component", componentName);
        
        // A null argument leaves its key absent, so the key is also left out of toString().
        if (null != detailLevel)
            set("detailLevel", detailLevel.toString());
        if (null != group)
            set("group", group);
        if (null != beanName)
            set("name", beanName);
    }
    
    /**
     * A null value removes the key, so "absent" and "set to null" are the same state.
     */
    public void set(String key, String value)
    {
        if (value != null) {
            _values.put(key, value);
        } else {
            _values.remove(key);
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorvavia.management.ManagedBeanName#get(java.lang.String)
     */
    public String get(String key)
    {
        return (String) _values.get(key);
    }

    /**
     * Map clone is shallow, but keys and values are immutable Strings, so the copy changes
     * independently.
     */
    public StandardManagedBeanName typedClone()
    {
        StandardManagedBeanName ret = new StandardManagedBeanName();
        ret._values = (HashMap)_values.clone();
        return ret;
    }
    
    /**
     * j is fixed at 23, so each entry adds key.hashCode()*730 + value.hashCode()*7310. Addition
     * ignores HashMap iteration order, and equal maps give equal hashes. Overflow wraps.
     */
    public int hashCode()
    {
        int hash = 0;
        int j = 23;

        for (Iterator i = _values.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = get(key);
            
            hash += key.hashCode() * (17 + j * 31) + value.hashCode() * (4711 + j * 113);
        }
        
        return hash;
    }
    
    /**
     * Equal only to another StandardManagedBeanName with the same set of keys and equal values.
     * With equal sizes, checking this side's keys is enough.
     */
    public boolean equals(Object b)
    {
        if (b instanceof StandardManagedBeanName) {
            StandardManagedBeanName bMon = (StandardManagedBeanName) b;

            if (bMon._values.size() != _values.size()) {
                return false;
            }
            
            for (Iterator i = _values.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                String value = get(key);
                
                if (!value.equals(bMon.get(key))) {
                    return false;
                }
            }
            
            return true;
        }

        return false;
    }
    
    /**
     * Keys come back in HashMap order, which is unspecified.
     */
    public String [] getKeys()
    {
        List keys = new ArrayList();
        
        for (Iterator i = _values.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            keys.add(key);
        }

        return (String[]) keys.toArray(new String[0]);
    }

    /**
     * Throws ClassCastException for any other type. Keys are compared in SORT_ORDER, and an absent
     * value sorts before a present one.
     */
    public int compareTo(Object object)
    {
        StandardManagedBeanName oManagedBeanName =
            (StandardManagedBeanName) object;
        int result = 0;

        // perform comparisson according to SORT_ORDER 
        for (int i = 0; i < SORT_ORDER.length; i++) {
            String value1 = get(SORT_ORDER[i]);
            String value2 = oManagedBeanName.get(SORT_ORDER[i]);
            
            result = 
                (value1 == null && value2 == null) ? 0 :
                (value1 == null) ? -1 :
                (value2 == null) ? 1 :
                value1.compareTo(value2);
            
            if (result != 0) {
                return result;
            }
        }

        // still equal?? no way.. Just compare.
        return toString().compareTo(oManagedBeanName.toString());
    }

    /**
     * Output is the domain, ':', then SORT_ORDER keys in that order, then the remaining keys
     * alphabetically. An absent domain gives a leading ':'.
     */
    public String toString()
    {
        // Work on a copy so the removals below leave _values intact.
        HashMap todo = (HashMap) _values.clone();
        StringBuffer result = new StringBuffer();
        String domain = (String) todo.get("domain");
        if (domain == null) {
            domain = "";
        } else {
            todo.remove("domain");
        }

        result.append(domain);
        result.append(":");
        
        boolean first = true;
        for (int i = 0; i < SORT_ORDER.length; i++) {
            String k = SORT_ORDER[i];
            
            String value = (String) todo.remove(k);
            
            if (value != null) {
                if (!first) {
                    result.append(",");
                } else {
                    first = false;
                }

                result.append(k);
                result.append("=");
                result.append(value);
            }
        }

        String[] restKeys = (String[])todo.keySet().toArray(new String[0]);
        
        // rest should be sort as well.
        Arrays.sort(restKeys);

        // print rest
        for (int i = 0; i < restKeys.length ; i++) {
            String k = restKeys[i];
            String value = (String) todo.get(k);
            
            if (value != null) {
                if (!first) {
                    result.append(",");
                } else {
                    first = false;
                }

                result.append(restKeys[i]);
                result.append("=");
                result.append(value);
            }
        }
        
        return result.toString();
    }
}
