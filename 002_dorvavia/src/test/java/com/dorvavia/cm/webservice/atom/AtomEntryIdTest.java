package com.dorvavia.cm.webservice.atom;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ContentRead;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

/**
 * The Atom entry ids the web service writes (tag:domain,date:id) and reads back from a posted entry, which
 * is how a feed is told what content to publish.
 */
public class AtomEntryIdTest extends TestCase
{
    public void testAnEntryIdWrittenForAContentIsReadBackAsItsContentId() throws Exception
    {
        ContentRead content = mock(ContentRead.class);
        when(content.getContentId()).thenReturn(new VersionedContentId(1, 2, 3));
        when(content.getContentCreationTime()).thenReturn(0L);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServerName()).thenReturn("example.com");

        String id = new AtomIdFromContentFactoryImpl(new TagDomainResolverImpl(null)).createAtomId(content, request);
        assertEquals("tag:example.com,1970-01-01:1.2", id);

        AtomEntryIdTag tag = new AtomEntryIdTagExtractorImpl().extractFromAtomEntryXML(new ByteArrayInputStream(
            ("<entry xmlns=\"http://www.w3.org/2005/Atom\"><title/><id>" + id + "</id></entry>").getBytes("UTF-8")));
        assertEquals("example.com", tag.getDomain());
        assertEquals("1.2", tag.getId());
    }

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
