/*
 * Extends Application with management operations for java.util.logging loggers, an optional fixed
 * RMI server port read from config, and a process shutdown. start launches a heartbeat thread
 * that, every _heartbeatInterval milliseconds, triggers the heartbeat of the new-style application
 * fetched when the thread begins. Both stop and the thread's own exit clear the shared volatile
 * _keepBeating flag, which ends the loop after its current sleep. shutdown acts only when this
 * instance is the factory's top-level application: it stops the applications, then exits the JVM
 * from a separate thread after one second.
 */
package com.dorvavia.pear;

import com.dorvavia.application.LegacyDaemonThreadsStopper;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.impl.DorvaviaMBeanServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for applications running in a PEAR. It exposes log level
 * management and shutdown through its MBean interface and keeps a heartbeat
 * thread running while started.
 */
@PublicApi
public abstract class PEARApplication extends Application implements PEARApplicationMBean
{
    public static final String MBEANSERVER = "MBeanServer";

    private DorvaviaMBeanServer mbeanServer;
    /**
     * Stays 0 unless the config sets fixedRMIServerPort.
     */
    private int rmiServerPort = 0;

    /**
     * Volatile because stop writes it on one thread while the heartbeat thread reads it.
     */
    private volatile boolean _keepBeating = true;
    private Thread _heartbeatThread = null;
    private long _heartbeatInterval = 1000L;
    
    public PEARApplication(ConfigRead config, Object[] modules,
            String[] names)
    {
        super(config, modules, names);

	mbeanServer = (DorvaviaMBeanServer)getModule(MBEANSERVER, DorvaviaMBeanServer.class);

	if (config.isSet("fixedRMIServerPort")) {
	    rmiServerPort = config.getInt("fixedRMIServerPort");
	}
    }


    public DorvaviaMBeanServer getMBeanServer() {
        return mbeanServer;
    }

    public boolean isRunning() {
        return true;
    }

    public int getRMIServerPort() {
	return rmiServerPort;
    }

    public void setLogLevel(String loggerName, Level level) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
    }

    public void setLogLevel(String loggerName, String levelString) {
        // Level.parse accepts a level name such as WARNING or an integer value and throws
        // IllegalArgumentException otherwise, before any logger is changed.
        Level level = Level.parse(levelString);

        setLogLevel(loggerName, level);
    }

    public Level getLogLevel(String loggerName) {
        Logger logger = Logger.getLogger(loggerName);

        // Returns null when no level was set on this logger itself, in which case it inherits its
        // parent's level.
        return logger.getLevel();
    }

    public void start() throws Exception {
	super.start();

        _heartbeatThread = 
	    new DorvaviaThread("PEARApplication Heartbeat Thread") 
	{
		public void run() {
		    try {
			// Fetched once; if it is null the loop keeps running but triggers nothing.
			com.dorvavia.application.Application application =
			    ApplicationFactory.getNewStyleApplication();

			while (_keepBeating) {
			    try {
				Thread.sleep(_heartbeatInterval);
                                if (application != null) {
                                    application.triggerHeartbeat();
                                }
			    } catch (InterruptedException ie) {
				logger.fine("Heartbeat got interrupted. " +
					    getName());
				// An interrupt ends the thread; the finally block then clears _keepBeating.
				return;
			    } catch (Exception e) {
				// Any other failure is logged and the loop continues with the next beat.
				logger.log(Level.WARNING, 
					   getName() + " heart attack!", 
					   e);
			    }
			}
		    } catch (Throwable t) {
			logger.logp(Level.SEVERE, getName(),
				    "run", t.toString(), t);
		    } finally {
			logger.logp(Level.INFO, getName(),
				    "run", "Shutting down");
			_keepBeating = false;
		    }
		}
	    };
	_heartbeatThread.start();
    }


    /**
     * Shutdown the application, including the JVM if the application 
     * is the toplevel application in this JVM, i.e. it is the application
     * returned by {@link com.dorvavia.pear.ApplicationFactory#getApplication()}.
     */
    public void shutdown() throws Exception {
        if (ApplicationFactory.getApplication() == this) {
            logger.info("Shutting down application");

            try {
                ApplicationFactory.stop();
            } catch (Throwable t) {
                logger.logp(Level.SEVERE, CLASS, "Shutdown", "Error in stopping applications:" + t, t);
            }

            // The exit runs on its own thread after a one-second pause, so shutdown returns to its
            // caller before the JVM ends.
            new DorvaviaThread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ignore) {
                    }

                    logger.info("Exiting application");

                    System.exit(0);
                }
            }, "PEARApplication exit thread").start();
        }
        else {
            throw new IllegalStateException("Application can not be shutdown since it is not a toplevel application");
        }
    }

    public void stop() {
        try {
            super.stop();
            LegacyDaemonThreadsStopper.stopStaticDaemons();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "stop", "Internal error: can not stop application", e);
        } finally {
            // Cleared in finally so the heartbeat loop ends even if stopping fails; the thread
            // sees it only after its current sleep.
            _keepBeating = false;
        }
    }

}
