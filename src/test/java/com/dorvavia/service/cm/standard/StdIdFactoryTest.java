/*
 * Checks that StdIdFactory turns "major.minor" strings into ContentId and "major.minor.commitId"
 * strings into RealContentId, and formats them back to the same text. Malformed strings must fail
 * with a CMSServerException whose status code counts as a server error.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;

import junit.framework.TestCase;

/**
 * Parsing and formatting of content ids: "major.minor" and "major.minor.commitId".
 */
public class StdIdFactoryTest extends TestCase
{
    private final IdFactory factory = new StdIdFactory();

    public void testParseAndFormatAreInverse() throws Exception
    {
        ContentId id = factory.createContentId("3.17");
        assertFalse(id instanceof RealContentId);
        assertEquals(new StdContentId(3, 17), id);
        assertEquals("3.17", factory.createStringRepresentation(id));

        // Three parts give a RealContentId whose content id equals the two-part id parsed above.
        RealContentId rid = (RealContentId) factory.createContentId("3.17.1700000001");
        assertEquals(1700000001L, rid.getCommitId());
        assertEquals(id, rid.getContentId());
        assertEquals(id, factory.getContentId(rid));
        assertEquals("3.17.1700000001", factory.createStringRepresentation(rid));
        // A negative major number parses as well: "-1.5" equals the id built from -1 and 5.
        assertEquals(new StdContentId("-1.5"), factory.createContentId(-1, 5));
        // For the same content id, commit 1700000001 orders before 1700000002.
        assertTrue(rid.compareTo(factory.createRealContentId(id, 1700000002L)) < 0);
    }

    public void testMalformedIdsAreServerErrors()
    {
        // "3" has no minor part, "3.x" has a non-numeric part, and "" is empty; each must throw.
        for (String bad : new String[] { "3", "3.x", "" }) {
            try {
                factory.createContentId(bad);
                fail(bad);
            } catch (CMSServerException e) {
                assertTrue(StatusCode.isServerException(e.getStatusCode()));
            }
        }
    }
}
