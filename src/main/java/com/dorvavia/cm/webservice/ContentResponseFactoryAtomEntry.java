package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.webservice.atom.AtomEntry;
import com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactory;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Creates a content response with an atom entry. The entry is created by the
 * AtomEntryFromContentFactory and rendered with the output settings of the transformer.
 * 
 *
 */
public class ContentResponseFactoryAtomEntry implements ContentResponseFactory {

	private final AtomEntryFromContentFactory _atomEntryFactory;
	private final Transformer _transformer;

	public ContentResponseFactoryAtomEntry(
			AtomEntryFromContentFactory atomEntryFactory, Transformer transformer) {
		_transformer = transformer;
		_atomEntryFactory = atomEntryFactory;
	}

	public ContentResponse createContentResponse(ContentRead content, HttpServletRequest request) throws CMException {
		// The entry is built now, not at write time, so a CMException from reading the content
		// surfaces here.
		AtomEntry entry = _atomEntryFactory.createAtomEntry(content, request);
		
		// A Transformer must not be used by several threads at once, so each response gets its own
		// with the output settings of the given one.
		Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new CMException(e.getMessage(), e);
		}
		transformer.setOutputProperties(_transformer.getOutputProperties());
		return new ContentResponseAtomEntry(entry, transformer);
	}
}
