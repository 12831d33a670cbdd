package com.dorvavia.cm.webservice.atom;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

/**
 * The Atom entry ids that the web service reads from a posted entry (tag:domain,date:id), which is how a feed is
 * told what content to publish: entries without a valid tag id are refused (WebServicesWebTest posts a valid one).
 */
public class AtomEntryIdTest extends TestCase
{
    public void testAnEntryWithoutAValidTagIdIsRefused() throws Exception
    {
        for (String entry : new String[] { "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title/></entry>",
            "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:1.2</id></entry>",
            "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>tag:example.com:1.2</id></entry>",
            "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>tag:example.com,1970-01-01:1:2</id></entry>" }) {
            try {
                new AtomEntryIdTagExtractorImpl().extractFromAtomEntryXML(new ByteArrayInputStream(entry.getBytes("UTF-8")));
                fail(entry);
            } catch (InvalidAtomEntryIdTagException expected) {
            }
        }
    }
}
