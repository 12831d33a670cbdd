/*
 * Derives a referrer key from a log message's "referrer" field as "/" plus the URL's host and
 * path, and uses the constant NO_REFERRER when there is no referrer.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferrerDomainComputer
extends LogMsgComputerGeneric
{
	protected final static String CLASS =
		ReferrerDomainComputer.class.getName();

	protected final static Logger logger =
		Logger.getLogger(CLASS);
	
	public static String NO_REFERRER = "statistics.no_referrer";

	int nullCount;

	/**
	 * Constructs without configuration.
	 */
	public ReferrerDomainComputer()
	{}
	
	public ReferrerDomainComputer( GenericConfiguration config)
	{
		super( config);
	}

	public Object compute(String fieldName, LogMsg msg)
		throws NoSuchFieldException
	{
	    logger.entering(CLASS, "compute", new Object[] { fieldName, msg });
	    
	    String dom = null;
	    
	    try {
	        String refs = (String) msg.getField("referrer");
	        
	        // A missing, empty or lone "/" referrer maps to NO_REFERRER; assigning dom inside the
	        // return lets the finally block log that value.
	        if (refs == null || refs.length() == 0 || refs.equals("/"))
	            return dom = NO_REFERRER;
	        
	        try {
	            URL url = new URL(refs);
	            dom = "/" + url.getHost() + url.getPath();
	        } catch (MalformedURLException e) {
	            // An unparseable referrer is logged at FINE, and compute then returns null.
	            logger.logp(Level.FINE, CLASS, "compute", "Can't parse URL", e);
	        }
	    
	    } catch (NoSuchFieldException e) {
	        return dom = NO_REFERRER;
	    } finally {		    
	        logger.exiting(CLASS, "compute", dom);
	    }

	    return dom;

	}
}
