package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.atom.AtomEntry;
import com.dorvavia.cm.webservice.xml.atom.AtomEntryToDocumentAppender;
import com.dorvavia.cm.webservice.xml.atom.AtomEntryToDocumentAppenderImpl;
import com.dorvavia.common.xml.DOMUtil;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * An atom entry response.
 * Is constructed with an AtomEntry object, which it serializes using an 
 * AtomEntryToDocumentAppender.
 * 
 *
 */
public class ContentResponseAtomEntry implements ContentResponse {

	/**
	 * The entry is turned into XML only when write is called, each time into a new document.
	 */
	AtomEntry _entry;
	Transformer _transformer;
	AtomEntryToDocumentAppender _documentAppender;
	
	
	/**
	 * Constructs a ContentResponse with an AtomEntry and a transformer to use when generating
	 * the XML.
	 * @param entry the entry to be serialized.
	 * @param transformer the transformer to use to output the AtomEntry.
	 */
	public ContentResponseAtomEntry(AtomEntry entry, Transformer transformer) {
		_entry = entry;
		_transformer = transformer;
		_documentAppender = new AtomEntryToDocumentAppenderImpl();
	}

	public void write(Writer writer) throws IOException {

		Document doc = createAtomEntryDocument();
		if (doc != null) {
			try {
				_transformer.transform(new DOMSource(doc), new StreamResult(writer));
			}
			catch (TransformerException e) {
				// Transformer failures surface as IOException carrying only the message. The
				// original exception is not chained as cause.
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Creates the XML document to output.
	 */
	public Document createAtomEntryDocument() {

		Document doc = null;
		try {
			// A fresh document per call, so repeated writes serialize the entry again from
			// scratch.
			doc = DOMUtil.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) {
			// Parser configuration errors are rethrown unchecked, keeping the cause.
			throw new RuntimeException(e.getMessage(), e);
		}

		_documentAppender.createAndAppendAtomEntryElement(_entry, null, doc);
		return doc;
	}
}
