package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.DocumentImporterFactory;
import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An sample driver that forwards xml data to the DocumentImport.
 */
@PublicApi
public class XMLImportDriver extends ChannelDriver {
    protected static final String CLASS = XMLImportDriver.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private PEARCMApplication app;
    /**
     * Constructor without an input node.
     */
    public XMLImportDriver(ConfigRead config) throws ParserConfigurationException {
    	this(config, null);
    }

    public XMLImportDriver(ConfigRead config, InputNode input) throws ParserConfigurationException {
    	// The document builder made below is thrown away. Creating it makes a missing or
    	// misconfigured XML parser throw ParserConfigurationException here, before any data is
    	// handled.
    	super(config, input);
        // test if we can create a documet builder
        DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Returns this module's <code>PEARCMApplication</code> instance.
     */
    protected PEARCMApplication getApplication() {
    	// The application is looked up on first use and then cached. The cast throws
    	// ClassCastException if the registered application is not a PEARCMApplication.
    	if (app == null) {
    		app = (PEARCMApplication) ApplicationFactory.getApplication();
    	}

    	return app;
    }

    /**
     * Hand off the received data to the document importer for importing
     * we can not expect to get a response with this information.
     */
    protected boolean handleResult(String input) throws Exception {
    	boolean result = false;
        PolicyCMServer server = getApplication().getPolicyCMServer();

        // Both catch blocks log and then rethrow the same exception, so the caller still sees
        // every failure. Parser setup errors are logged as SEVERE and all other errors as WARNING.
        try {
            DocumentImporter importer = DocumentImporterFactory.getDocumentImporter(server);
            importer.importXML(input);
        } catch(ParserConfigurationException e) {
            logger.logp(Level.SEVERE, CLASS, "handleResult", "Couldn't create XML parser. Something is very bad.");
            throw (e);
        }
        catch (Exception e)
        {
        	logger.logp (Level.WARNING, CLASS, "handleResult", "Import failed");
        	throw (e);
        }

        return result;
    }
}
