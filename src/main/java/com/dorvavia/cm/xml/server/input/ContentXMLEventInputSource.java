/*
 * Builds a batch XML document for each accepted content event and returns it as InputData.
 * Subclasses choose events through acceptEvent. Encoding, clearing, version inclusion and remote
 * credentials come from the config and are read once at construction. One lazily created
 * ContentXMLGenerator is reused for every event: getData asks it for a new document, a content
 * element, and finally the serialized string, in that order.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.util.Base64FileExporter;
import com.dorvavia.cm.xml.util.ContentXMLGenerator;
import com.dorvavia.cm.xml.util.XMLGenerator;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This source generates xml for CompositeModel content objects when they are
 * committed.
 */
@PublicApi
public abstract class ContentXMLEventInputSource extends ContentEventInputSource {
	private static String CLASS = ContentXMLEventInputSource.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	public boolean acceptCommitEvent;
	public boolean acceptTagEvent;

	protected boolean clear;
	protected boolean includeVersion;

	protected String remoteUsername;
	protected String remotePassword;
	
	protected String encoding;

	private ContentXMLGenerator xmlGenerator;

	public ContentXMLEventInputSource(ConfigRead config) {
		super(config);
		
		encoding = config.getString("encoding");

		clear = config.getBoolean("clearPreviousData");
		includeVersion = config.getBoolean("includeVersion");
		// These two are read with the two-argument getString; the log below handles a null
		// password, printing null rather than the mask.
		remoteUsername = config.getString("remoteUsername",false);
		remotePassword = config.getString("remotePassword",false);

		logger.info("Additional channel settings" +
				"\nChannel encoding: " + encoding + 
				"\nThread remoteUsername: "+remoteUsername+
				"\nThread remotePassword: "+(remotePassword == null ? null : "********")+ 
				"\nClear content: "+clear+
				"\nInclude version "+includeVersion);

	}
	
	/**
	 * Return a content XML generator which is kept between calls.
	 */
	protected ContentXMLGenerator getContentXMLGenerator() {
		// Created on first use only; if creation fails the field stays null, the error is logged
		// and null is returned, so the next call tries again.
		if (xmlGenerator == null) {
			try {
				xmlGenerator = new ContentXMLGenerator(policyCMServer, userServer);

				xmlGenerator.setFileExporter(new Base64FileExporter());
			} catch (ParserConfigurationException pce) {
				logger.logp(Level.SEVERE, CLASS, "", "Could not create ContentXMLGenerator", pce);
			}
		}

		return xmlGenerator;
	}

	/**
	 * Returns a suitable InputData object for this event. If there is no policy
	 * returned by getData from the ContentEvent, it represents a removal.
	 * 
	 * Return null if no InputData can be rendered for this content event.
	 */
	public InputData getData(ContentEvent event, Policy policy) {
		logger.entering(CLASS, "getData", new Object[] { event, policy });

		InputData retVal = null;
		try {
			// newDocument must come before the element and string calls, since all three go
			// through the same generator instance.
			Document doc = getContentXMLGenerator().newDocument();

			// For a removal or absent content the policy is null, so this throws inside the try
			// and the catch logs the event's content id and returns null.
			Element contentElement = getContentXMLGenerator().createContentElement(policy.getContentId(), clear, includeVersion);

			ArrayList nodeList = new ArrayList();
			nodeList.add(contentElement);

			// The batch wraps a single content element together with the remote username and
			// password.
			Element batch = XMLGenerator.createBatchElement(nodeList, remoteUsername, remotePassword);

			doc.appendChild(batch);

			// The string is read from the generator in the configured encoding rather than built
			// from doc.
			String xml = getContentXMLGenerator().getDocumentAsString(encoding);

			retVal = new InputData(xml);
			return retVal;
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getData", "Could not generate xml for content " + (policy != null ? policy.getContentId() : event.getContentId()), e);

			return retVal;
		} finally {
			logger.exiting(CLASS, "getData", retVal);
		}
	}
}
