package com.dorvavia.cm.webservice.atom;

import com.dorvavia.common.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AtomEntryIdTagExtractorImpl implements AtomEntryIdTagExtractor {

    /**
     * See super class
     */
    public AtomEntryIdTag extractFromAtomEntryXML(InputStream atomIn)
            throws InvalidAtomEntryIdTagException, SAXException, IOException {

        AtomEntryIdTag atomEntryIdTag = null;

        Document document = null;
        try {
            DocumentBuilder builder = DOMUtil.newDocumentBuilder();
            document = builder.parse(atomIn);
        } catch (ParserConfigurationException e) {
            // Parser setup failures surface unchecked rather than as SAXException, so callers only
            // handle document errors.
            throw new RuntimeException(e);
        }

        Element entryElement = document.getDocumentElement();

        // Fetch the <id> in the namespace of the entry element.
        Element idElement = DOMUtil.getFirstElementByTagNameNS(
                entryElement.getNamespaceURI(),
                "id", entryElement);

        // The id must be in the same namespace as the root element; an entry without one is
        // rejected.
        if (idElement == null) {
            throw new InvalidAtomEntryIdTagException(
                    "Missing required id tag in atom entry.");
        }

        String id = DOMUtil.getTextContent(idElement);
        atomEntryIdTag = createAtomEntryIdTag(id);

        return atomEntryIdTag;
    }

    /**
     * Extracts the id tag from the <code>id</code> string and returns an
     * <code>AtomEntryIdTag</code> object.
     * 
     * @param id
     *            a tag id of the form tag:domain,date:id
     */
    AtomEntryIdTag createAtomEntryIdTag(String id)
            throws InvalidAtomEntryIdTagException {

        // Invalid ids are rejected with the id string itself as the exception message.
        if (!isValidTagId(id)) {
            throw new InvalidAtomEntryIdTagException(id);
        }

        AtomEntryIdTag atomEntryIdTag = new AtomEntryIdTag();

        // Example: tag:host,day:1.2 tokenizes to tag, host,day and 1.2, giving ids {tag, host,
        // day, 1.2}.
        StringTokenizer stringTokenizer = new StringTokenizer(id, ":");

        String[] ids = new String[4];
        int index = 0;

        while (stringTokenizer.hasMoreTokens()) {

            String token = stringTokenizer.nextToken();

            // The second token holds the domain and the date joined by a comma, so it fills two
            // slots.
            if (index == 1) {

                String[] temp = token.split(",");
                ids[index++] = temp[0];
                ids[index++] = temp[1];
            } else {

                ids[index++] = token;
            }
        }

        atomEntryIdTag.setDomain(ids[1]);
        atomEntryIdTag.setDate(ids[2]);
        atomEntryIdTag.setId(ids[3]);

        return atomEntryIdTag;
    }

    /**
     * Checks to see if the <code>id</code> string is a valid Atom tag:id.
     * 
     * @param id
     *            the <code>id</code> element as a string from the atom xml.
     * @return true if the <code>id</code> can be parsed into an
     *         <code>AtomEntryIdTag</code>.
     */
    boolean isValidTagId(String id) {

        if (id == null || id.trim().length() == 0) {

            return false;
        }

        if (!id.startsWith("tag:")) {

            return false;
        }

        // Exactly two colons are accepted, so none of the domain, date or id may contain a colon.
        String[] tagParts = id.split(":");

        if (tagParts.length != 3) {

            return false;
        }

        if (id.indexOf(",") == -1) {

            return false;
        }

        return true;
    }
}
