package com.dorvavia.orchid.util.impl;

import com.dorvavia.util.Base64;

import java.applet.Applet;
import java.io.Serializable;

/**
 *  Base class used by all Orchid applets.
 */
public abstract class OrchidApplet extends Applet {
	
    /** Returns the Base64-decoded object of an applet parameter, or null if it does not exist. */
    public Object getParam (String name) {
      String param = getParameter(name);
      
      if (param == null) {
          return null;
      }
      
      return Base64.decodeToObject(param);
    }
    
    /** Returns an applet parameter as a String. */
    public String getStringParameter (String name) {
      return (String)getParam (name);
    }
    
    /** Returns an applet parameter as an int. */
    public int getIntParameter (String name) 
    {   
        Integer param = (Integer)getParam (name);
        
        return param.intValue ();
    }
    
    /** Returns an applet parameter as a boolean. */
    public boolean getBoolParameter (String name) 
    {   
        Boolean param = ((Boolean)getParam (name));
        
        return param.booleanValue ();
    }
    
    /** Returns an applet parameter as a long. */
    public long getLongParameter (String name) 
    {   
        Long param = (Long)getParam (name);
        
        return param.longValue ();
    }

    
    /** Encodes a value to be returned from the applet. */
    protected String buildReturnValue (final Serializable value) {
      return Base64.encodeObject(value);
    }

    /**
    * Report an error. To be overridden by different applets to report back in whatever way is required.
    * @param msg Message to be displayed to the user.
    */
    public void error( String msg ) {
      System.out.println( getClass().getName() + ": Error: " + msg );
    }
	
    /**
    * Report an error and a stack trace. To be overridden by different applets to report back in whatever way is required.
    * @param msg Message to be displayed to the user.
    * @param e Exception.
    */
    public void error( String msg, Exception e ) {
      error( msg );
      e.printStackTrace();
    }
	
    /**
    * Report an error. To be overridden by different applets to report back in whatever way is required.
    * @param e Exception.
    */
    public void error( Exception e ) {
      error( e.getMessage(), e );
    }
	
    
    /**
    * Report some info. To be overridden by different applets to report back in whatever way is required.
    * @param msg Message to be displayed to the user.
    */
    public void info( String msg ) {
      System.out.println( getClass().getName() + ": Info: " + msg );
    }
	
}
