/*
 * Returns a message field's string value, encoded by URLEncoder as UTF-8. The encoded value is
 * cached on the message under the class name plus the field name, so each field is encoded at most
 * once per message.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A computer that will use the URLEncoder to encode a value with UTF-8.
 * 
 */
public class URLEncodingComputer extends LogMsgComputerGeneric {
    protected final static String CLASS = URLEncodingComputer.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public URLEncodingComputer() {        
    }
    
    public URLEncodingComputer(GenericConfiguration config) {
        super(config);
    }


    
    /**
     * Compute the value.
     */
    @Override
    public Object compute(String fieldName, LogMsg msg) throws NoSuchFieldException {
        String cacheFieldName = CLASS + "." + fieldName;
        
        String value = (String) msg.getFieldCache(cacheFieldName);

        if (value == null) {
            value = msg.getFieldAsString(fieldName);

            try {
                // For example, "a b&c" becomes "a+b%26c".
                value = URLEncoder.encode(value, "UTF-8");
                msg.setFieldCache(cacheFieldName, value);
            } catch (UnsupportedEncodingException e) {
                // On this path the raw value is returned and nothing is cached, so the next call
                // tries to encode it again.
                logger.logp(Level.WARNING, CLASS, "compute", "JVM doesn't support UTF-8, can't encode");
            }
        }

        return value;
    }

}
