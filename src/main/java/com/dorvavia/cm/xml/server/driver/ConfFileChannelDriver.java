/*
 * Writes each result into a new file in the inherited directory, named by the current millisecond
 * plus '.res', using the encoding read again from the same configuration.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ConfFileChannelDriver extends FileChannelDriver {

    protected static final String CLASS = ConfFileChannelDriver.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    /**
     * Hides the inherited encoding field; both are set from the same configuration key.
     */
    protected String encoding;

    public ConfFileChannelDriver(ConfigRead config, InputNode input) {
        super(config, input);

    	encoding = config.getString("encoding");
    }

    protected boolean handleResult(String resultStr) throws IOException {
		// just dump the result string into a file
		long now = System.currentTimeMillis();
		// An empty result still creates a file here, unlike in FileChannelDriver.
		File dumpFile = new File(directory, Long.toString(now) + ".res");
		// A name already taken by a result of the same millisecond moves on to the next one.
		while (!dumpFile.createNewFile()) {
			dumpFile = new File(directory, Long.toString(++now) + ".res");
		}
		try {
			FileOutputStream dumpStream = new FileOutputStream(dumpFile);
			Writer writer = new OutputStreamWriter(dumpStream, encoding);
			writer.write(resultStr);
			writer.close();
			dumpStream.close();
		} catch (UnsupportedEncodingException e) {
			// The file created above is left empty, and the method still returns false, so the
			// packet counts as successful.
			logger.logp(Level.WARNING, CLASS, "handleResult",
						"Exception, encoding not supported", e);
		} 

		// ChannelDriver reads false as not failed; other IOExceptions propagate and cause a retry.
		return false;
    }

}
