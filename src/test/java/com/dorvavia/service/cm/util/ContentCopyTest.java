/*
 * Creates two TinyContentRepository instances under the temp directory. It commits content B, then
 * content A, which holds a text component, a reference to B and an uploaded file. It then copies
 * both with ContentCopy.copy and reads the copy of A from the target. The check is that the
 * component, the relocated reference and the file all arrive in the target repository.
 */
package com.dorvavia.service.cm.util;

import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * ContentCopy.copy between two tiny repositories, with a file and a reference between copies.
 */
public class ContentCopyTest extends TestBase
{
    private final CMSubject caller = new StdCMSubject("alice", "", "test");

    public void testCopyMovesFilesAndRelocatesReferences() throws Exception
    {
        TinyContentRepository from = new TinyContentRepository(new File(getTempDir(), "from").getAbsolutePath());
        TinyContentRepository to = new TinyContentRepository(new File(getTempDir(), "to").getAbsolutePath());
        ContentService fromCS = from.getContentService();

        // B is committed first so that A can reference its id.
        ContentTransferCommand b = fromCS.createNewContent(5, true, 0, caller);
        b.addToView(1);
        RealContentId bId = fromCS.commit(b, null, caller).getRealContentId();

        // The file is uploaded to the source repository's file service. A stores only the returned
        // URI.
        String uri = from.getFileService().uploadFile("content", "5-1-1", "/a.txt",
                new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "text/plain", caller).getURI();
        ContentTransferCommand a = fromCS.createNewContent(3, true, 0, caller);
        a.addToView(1);
        ContentData data = a.createContentData();
        data.setComponent("text", "title", "A");
        // A refers to B's unversioned content id, which the copy must map to the id of B's copy.
        data.setContentReference("refs", "b", bId.getContentId());
        data.setFile("files", "a.txt", uri);
        a.setContentData(data);
        RealContentId aId = fromCS.commit(a, null, caller).getRealContentId();

        // The result is taken in input order: copies[0] is the copy of A and copies[1] is the copy
        // of B.
        RealContentId[] copies = ContentCopy.copy(from, to, new ContentId[] { aId.getContentId(), bId.getContentId() },
                1, -1, true, caller);
        assertEquals(2, copies.length);

        ContentDataRead copied = to.getContentService().getContent(copies[0].getContentId(), -1, -1, null, caller).getContentData();
        assertEquals("A", copied.getComponent("text", "title"));
        // The reference in the copy points at the copy of B, not at the source id.
        assertEquals(copies[1].getContentId(), copied.getContentReference("refs", "b"));
        // The file opens through the target's file service, and its first byte 1 shows the data
        // was copied.
        InputStream in = to.getFileService().getFile(copied.getFile("files", "a.txt"), caller);
        assertEquals(1, in.read());
        in.close();
        // Both repositories are closed once reading is done.
        from.close();
        to.close();
    }
}
