/*
 * Creates the pear Application for a legacy com.dorvavia.application.Application by wrapping the
 * stored context in a LegacyApplication. Only one instance exists, made when the class loads,
 * because the constructor is private. That instance also supplies the default install root: "."
 * unless setInstallRoot changes it. Failures while building the legacy application are rethrown as
 * ConfigReadException.
 */
package com.dorvavia.pear;

import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.impl.LegacyApplication;

import java.io.File;
import java.net.UnknownHostException;
import java.util.logging.Logger;

public class LegacyApplicationFactory extends ApplicationFactory {
    protected final static String CLASS = LegacyApplicationFactory.class
                                          .getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    /**
     * Created eagerly when the class loads, so setInstallRoot and defaultInstallRoot always act on
     * this single object.
     */
    private static LegacyApplicationFactory _instance =
        new LegacyApplicationFactory();

    private LegacyApplicationFactory() {
        super(com.dorvavia.application.Application.class);
    }

    /**
     * Resolves relative to the process working directory until setInstallRoot replaces it.
     */
    File _installRoot = new File(".");

    public void setInstallRoot(File installRoot) {
        _instance._installRoot = installRoot;
    }

    public File defaultInstallRoot() {
        return _installRoot;
    }

    public static Application createApplication(
        com.dorvavia.application.Application application) {
        return ApplicationFactory.createApplication(application);
    }

    /**
     * The started flag is set before construction, so it stays set even if building the legacy
     * application fails. theContext must be a com.dorvavia.application.Application.
     */
    protected Application createApplicationInternal() {
        applicationStarted = true;
        LegacyApplication app;
        try {
            // Both checked exceptions from building the LegacyApplication become unchecked
            // ConfigReadExceptions with the cause attached.
            app = new LegacyApplication((com.dorvavia.application.Application) theContext);
        } catch (ServiceNotAvailableException e) {
            throw new ConfigReadException("Couldn't set up legacy application",
                                          e);
        } catch (UnknownHostException e) {
            throw new ConfigReadException("Couldn't set up legacy application",
                                          e);
        }

        // Lets the new application's getInstallRoot fall back to this factory's
        // defaultInstallRoot.
        app.setFactory(this);

        return app;
    }
}
