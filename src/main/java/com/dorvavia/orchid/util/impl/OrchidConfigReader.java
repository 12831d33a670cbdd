package com.dorvavia.orchid.util.impl;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Reads an odx.xml configuration file. 
 */
public class OrchidConfigReader {
		/** CLASS Constant, used in logging only */
		protected static final String CLASS = OrchidConfigReader.class.getName();
		protected static final Logger logger = Logger.getLogger(CLASS);
		
		protected Document doc = null;

		/**
     * Parses an input stream containing a Orchid config file
		 * (e.g. /WEB-INF/classes/odx.xml) and parses it.
		 * @param inputStream stream to read, can be from an URL or a
		 * file in the classpath.
	   */
		protected void parse(InputStream inputStream) {
			DocumentBuilderFactory factory = 
					DocumentBuilderFactory.newInstance();
		  DocumentBuilder builder = null;

			// do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
				logger.logp(Level.WARNING, CLASS, "OrchidConfigReader", "Could not disable external entities", pce);
			}
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			
			try {
		    builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException pce) {
				logger.logp(Level.SEVERE, CLASS, "OrchidConfigReader", "Parser configuration error", pce);
			}
		        
			try	{
		      if (builder != null) {
		        doc = builder.parse(inputStream);
		      }
		    } catch (Exception e) {
		      logger.logp(Level.SEVERE, CLASS, "OrchidConfigReader", "Could not parse input stream ", e);
		    }
    }
}
