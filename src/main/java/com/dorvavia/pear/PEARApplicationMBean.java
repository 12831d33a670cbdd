package com.dorvavia.pear;

import com.dorvavia.pear.management.DorvaviaMBean;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.util.logging.Level;

/**
 * The MBean interface for PEARApplication
 */
@PublicApi
public interface PEARApplicationMBean extends DorvaviaMBean {
    /**
     * Set the log level of any logger.
     * @param loggerName The name of the logger ('LegacyContent' for example)
     * @param level One of 'SEVERE', 'WARNING', 'INFO', 'FINE', 'FINER', 'FINEST' or 'OFF'.
     */
    public void setLogLevel(String loggerName, Level level);

    /**
     * Set the log level of any logger.
     * @param loggerName The name of the logger ('LegacyContent' for example)
     * @param levelString One of 'SEVERE', 'WARNING', 'INFO', 'FINE', 'FINER', 'FINEST' or 'OFF'.
     */
    public void setLogLevel(String loggerName, String levelString);

    /**
     * Get the current log level of the named logger.
     * @param loggerName The name of the logger ('LegacyContent' for example)
     */
    public Level getLogLevel(String loggerName);

    /**
     * Get the RMI Port number.
     * @return The port number.
     */
    public int getRMIServerPort();

    /**
     * Shutdown the application, including the JVM if the application 
     * is the toplevel application in this JVM.
     */
    public void shutdown() throws Exception;

    /**
     * Get the root directory where application resources are stored.
     */
    public File getInstallRoot();
}
