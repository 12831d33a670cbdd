package com.dorvavia.statistics.message.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.logging.Logger;

/**
 * A computer that will compute the property and then look for the last instance
 * of the configured separator and only return the last element of
 * the string. The intended use is for request paths, of type
 * /mainpart/page/sub, this computer could be used to just get sub.
 * 
 */
public class LeafComputer extends LogMsgComputerGeneric {
    protected final static String CLASS = LeafComputer.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    String separator;

    public LeafComputer() {        
    }
    
    public LeafComputer(GenericConfiguration config) {
        super(config);
    }

    
    @Override
    public void configure(GenericConfiguration config) {
        super.configure(config);
        separator = config.getProperty("separator");
    }
    
    /**
     * Caches the leaf per message and field name, so the value is split only once.
     */
    @Override
    public Object compute(String fieldName, LogMsg msg) throws NoSuchFieldException {
        String fieldCacheName = CLASS + "." + fieldName;
        
        String result = (String) msg.getFieldCache(fieldCacheName);

        if (result == null) {
            result = msg.getFieldAsString(fieldName);

            // The last occurrence decides, e.g. "/mainpart/page/sub" with "/" gives "sub". Without
            // the separator the whole value is kept; a trailing separator gives "".
            int index = result.lastIndexOf(separator);

            if (index != -1) {
                result = result.substring(index + separator.length(), result.length());
            }
            
            msg.setFieldCache(fieldCacheName, result);
        }

        return result;
    }

}
