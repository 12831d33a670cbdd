/*
 * Builds a message server from an array of modules. The first module that is a LogMsgStore becomes
 * the store. Every LogMsgListener module is then registered through addListener, with no thread
 * started, and the configured name is kept.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.message.LogMsgListener;
import com.dorvavia.statistics.message.LogMsgStore;

import java.io.IOException;
import java.rmi.AlreadyBoundException;

/**
 * A PEAR aware version of the message server.
 * Locates the log message store and the listeners
 * among the given modules.
 */
public class PEARMessageServerImpl extends MessageServerImpl
{
    public PEARMessageServerImpl(ConfigRead config, Object[] modules) 
    throws IOException, AlreadyBoundException
    {
        // If no module is a LogMsgStore, store stays null; a matching module that is not a
        // LogMsgFileStore makes the cast throw ClassCastException.
        super(getLogMsgStore(modules));
        
        // Only applied when the key is set, and it goes to the store chosen above.
        if(config.isSet("maxLogFileAge"))
        {
            store.setArchivalAgeLimit(config.getLong("maxLogFileAge"));
        }
        
        for(int module = 0; module < modules.length; module++) 
        {
            if(modules[module] instanceof LogMsgListener) 
            {
                addListener((LogMsgListener)modules[module]);
            }		
        }    
        
        name = config.getString("name");
    }
    
    private static LogMsgFileStore getLogMsgStore(Object[] modules)
    {
        for(int module = 0; module < modules.length; module++) 
        {
            if(modules[module] instanceof LogMsgStore) 
            {
                return (LogMsgFileStore)modules[module];
            }		
        }
        
        return null;
    }
}
