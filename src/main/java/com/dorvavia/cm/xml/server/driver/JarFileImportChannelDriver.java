package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.DocumentImporterFactory;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * <p>
 * This channel driver expects each input source to be the name of a jar file
 * that contains a content xml document. This jar file will be imported into the
 * Content server.
 * </p>
 *
 * <p>
 * Can use these settings:
 * </p>
 * <ul>
 * <li>username: the user to use when importing
 * <li>password: the password to use when importing
 * </ul>
 *
 */
@PublicApi
public class JarFileImportChannelDriver extends ChannelDriver {
    protected final static String CLASS = JarFileImportChannelDriver.class
            .getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    protected String username;
    protected String password;

    private PEARCMApplication app;

    public JarFileImportChannelDriver(ConfigRead config, InputNode input) {
        super(config, input);
        username = config.getString("username", false);
        password = config.getString("password", false);

        logger.info("Additional settings\nUsername:" + username + "\nPassword:"
                + (password != null ? "********" : null));
    }

    protected PEARCMApplication getApplication() {
        if (app == null) {
            app = (PEARCMApplication) ApplicationFactory.getApplication();
        }

        return app;
    }

    @Override
    protected boolean handleResult(String result) throws Exception {
        // result is taken as the path of a jar file.
        File file = new File(result);

        if (!file.exists()) {
            // A missing file is reported as failed without an exception.
            return true;
        }

        logger.logp(Level.INFO, CLASS, "handleResult", "Importing file: "
                + result);

        // Throws IOException if the file cannot be opened as a jar.
        JarFile jarFile = new JarFile(file);
        boolean error = false;

        PolicyCMServer server = getApplication().getPolicyCMServer();

        try {
            DocumentImporter importer = DocumentImporterFactory.getDocumentImporter(server);

            if (username != null && password != null) {
                ((XMLImporter) importer).setUser(username, password);
            }

            importer.importXML(jarFile);
            jarFile.close();
        } catch (ParserConfigurationException e) {
            logger.logp(Level.SEVERE, CLASS, "handleResult",
                    "Couldn't create XML parser. Something is very bad");
            // Both catches log and rethrow, so failures reach the caller as exceptions.
            throw e;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "handleResult", "Import failed");
            throw e;
        }

        // Always false here; failure is signalled by throwing.
        return error;
    }
}
