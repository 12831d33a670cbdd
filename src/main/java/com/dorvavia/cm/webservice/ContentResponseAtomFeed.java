package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.atom.AtomFeed;
import com.dorvavia.cm.webservice.xml.DocumentWriterXml;
import com.dorvavia.cm.webservice.xml.atom.AtomEntryToDocumentAppenderImpl;
import com.dorvavia.cm.webservice.xml.atom.AtomFeedToDocumentAppender;
import com.dorvavia.cm.webservice.xml.atom.AtomFeedToDocumentAppenderImpl;
import com.dorvavia.common.xml.DOMUtil;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * An atom feed response.
 * Is constructed with an AtomFeed object, which it serializes using an
 * AtomFeedToDocumentAppender.
 * 
 *
 */
public class ContentResponseAtomFeed implements ContentResponse {

	AtomFeed _feed;
	AtomFeedToDocumentAppender _documentAppender;
	private DocumentWriterXml _documentWriterXml;
	
	/**
	 * Constructs a ContentResponse with an AtomFeed and a document writer to use when generating
	 * the XML.
	 * @param feed the feed to be serialized.
	 * @param documentWriterXml the writer to use to output the AtomFeed.
	 */
	public ContentResponseAtomFeed(AtomFeed feed, DocumentWriterXml documentWriterXml) {
		_feed = feed;
		_documentWriterXml = documentWriterXml;
		// A fresh feed appender and entry appender are created per response, so no appender state
		// is shared between responses.
		_documentAppender = new AtomFeedToDocumentAppenderImpl(new AtomEntryToDocumentAppenderImpl());
	}

	/**
	 * Writes the feed onto the writer passed as parameter. 
	 */
	public void write(Writer writer) throws IOException {

		// Each write builds a new document, so the feed's state at write time is what gets output.
		Document doc = createAtomFeedDocument();

        // Output goes through DocumentWriterXml instead of a Transformer, and write errors surface
        // from it directly.
        _documentWriterXml.writeNode(doc, writer);
	}

	/**
	 * Creates the XML document to output.
	 */
	public Document createAtomFeedDocument() {

		Document doc = null;
		try {
			doc = DOMUtil.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) {
			// Parser configuration errors are rethrown unchecked, keeping the cause.
			throw new RuntimeException(e.getMessage(), e);
		}

		_documentAppender.createAndAppendAtomFeedElement(_feed, doc);
		return doc;
	}
}
