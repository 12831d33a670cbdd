/*
 * Consumes each packet by logging its text at FINE level and nothing more.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class DummyChannelDriver extends ChannelDriver {
	
    private static String CLASS = DummyChannelDriver.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

	public DummyChannelDriver (ConfigRead config, InputNode input) {
		super(config, input);
	}

	public boolean handleResult(String result) {
		logger.logp(Level.FINE, CLASS, "handleResult", result);
		// ChannelDriver reads true as failed, so every packet counts as handled but not as
		// successful.
		return true;
	}

}
