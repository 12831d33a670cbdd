package com.dorvavia.statistics.support.presentation;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.visitor.RequestPath;

import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * A KeyPresenter presenting content id:s in the path as names on pages using
 * or extending this class.
 * 
 *
 */
public class ContentPathKeyPresenter extends ContentSupportKeyPresenter {
    protected static final String CLASS = ContentPathKeyPresenter.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    public static final String PATH_SEPARATOR = "/";
    
    String name;
    
    public ContentPathKeyPresenter(ConfigRead config) {
        this.name = config.getString("name");
    }
    
    public String getName() {
        return name;
    }
        
    /** 
     * Present a path represented by a string array. Try to change any content ids found
     * into content names on the page.
     */
    protected String presentArray(String[] array) {
        logger.entering(CLASS, "presentArray", array);                
        
        String result = null;
                
        // A RuntimeException anywhere below is logged and yields null, instead of propagating to
        // the page.
        try {
            if (array.length > 0) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < array.length; i++) {
                    // Empty string array items are not presented
                    if (array[i] == null || array[i].length() != 0) {
                        buffer.append(PATH_SEPARATOR);
                        String name;
                        try {
                            // Any RuntimeException here is taken to mean the item is not a
                            // resolvable id, and the item is shown as it is.
                            name = contentSupport.getName(array[i]);
                        }
                        catch (RuntimeException e) {
                            // The array item might not be a content id.
                            name = array[i];
                        }
                        if (name == null || name.equals(array[i])) {
                            buffer.append(array[i]);
                        }
                        else {
                            buffer.append(name + " (" + array[i] + ")");
                        }
                    }
                }
                result = buffer.toString();
            }
            else {
                // An empty path renders as the root.
                result = "/";
            }
        } 
        catch (RuntimeException e) {
            // So we dont accidently mess up a web presentation
            logger.throwing(CLASS, "presentArray", e);
        }
        finally {
            logger.exiting(CLASS, "presentArray", result);
        }
        
        return result;
    }

    /**
     * Present the request path using the contained String[] array.
     */
    protected String presentRequestPath(RequestPath key) {
        return presentArray(key.path);
    }
    
    protected String presentString(String key) {
        // Leading, trailing and doubled separators produce no tokens, so "/a//b/" becomes
        // {"a","b"}. An empty string gives no tokens and renders as "/".
        StringTokenizer tokens = new StringTokenizer(key, PATH_SEPARATOR);
        String[] array = new String[tokens.countTokens()];
        int token = 0;
        while (tokens.hasMoreTokens()) {
            array[token++] = tokens.nextToken();
        }
        return presentArray(array);
    }
    
    public String presentKey(Object key) {
        logger.entering(CLASS, "presentKey", new Object[] { key });
        ensureContentSupport();
        String value = null;
        try {
            // Null keys and keys of any other type give null.
            if (key != null) {
                if (key instanceof RequestPath) {
                    value = presentRequestPath((RequestPath) key);
                } else if (key instanceof String[]) {
                    value = presentArray((String[]) key);
                } else if (key instanceof String) {
                    value = presentString((String) key);
                }
            }
        } finally {
            logger.exiting(CLASS, "presentKey", value);
        }
        return value;
    }
    
}
