/*
 * Declares a logger named after the class and two constructors taking a configuration reader, one
 * also an index server object; neither constructor body stores its arguments.
 */
package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class DorvaviaConfigHandler  {

    protected static final String CLASS = DorvaviaConfigHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public DorvaviaConfigHandler(ConfigRead configRead) {

    }
    
    public DorvaviaConfigHandler(ConfigRead configRead, Object indexServer) {
        
    }

}
