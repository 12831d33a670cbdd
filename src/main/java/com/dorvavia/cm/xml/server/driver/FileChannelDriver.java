package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Channel driver that writes the incoming data to a file.
 */
@PublicApi
public class FileChannelDriver extends ChannelDriver {

    protected static final String CLASS = FileChannelDriver.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected File directory;
    String encoding;

    public FileChannelDriver(ConfigRead config) {
        // A null input leaves the chain to be built by start() from the inputSource and translator
        // configuration.
        this(config, null);
    }

    public FileChannelDriver(ConfigRead config, InputNode input) {
        super(config, input);
        this.directory = config.getDirectory("directory");
        this.encoding = config.getString("encoding");
    }

    protected boolean handleResult(String resultStr) throws IOException {
        // A null or empty result writes no file but still counts as a success.
        if (resultStr == null || resultStr.length() == 0) {
            logger.logp(Level.FINE, CLASS, "handleResult",
                    "No data in result, not creating file");

            return false;
        }

        // just dump the result string into a file
        long now = System.currentTimeMillis();
        File dumpFile = new File(this.directory, Long.toString(now) + ".res");
        // The file is named by the current time in milliseconds plus ".res", or the next free
        // millisecond when a result of the same millisecond has taken that name. An IOException
        // propagates and causes a retry.
        while (!dumpFile.createNewFile()) {
            dumpFile = new File(this.directory, Long.toString(++now) + ".res");
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(dumpFile), this.encoding);

        writer.write(resultStr);
        writer.close();

        return false;
    }

}
