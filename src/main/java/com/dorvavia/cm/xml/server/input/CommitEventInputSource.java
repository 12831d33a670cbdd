/*
 * Produces content XML only for commit events, reusing the inherited XML generation and letting
 * acceptEvent drop every other content event before login or fetch.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class CommitEventInputSource extends ContentXMLEventInputSource {
	private static String CLASS = CommitEventInputSource.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);
	public CommitEventInputSource(ConfigRead config) {
		super(config);
	}
	
	public boolean acceptEvent(ContentEvent event) {
		logger.logp(Level.FINER, CLASS, "acceptEvent", "Got event " + event);
		// Subclasses of CommitEvent pass too, since the test uses instanceof.
		if (event instanceof CommitEvent) {
			logger.logp(Level.FINER, CLASS, "acceptEvent", "Accepting event");
			return true;
		} else {
			logger.logp(Level.FINER, CLASS, "acceptEvent", "Not accepting event");
			return false;
		}
	}
}
