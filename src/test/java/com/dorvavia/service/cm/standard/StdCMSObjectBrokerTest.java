/*
 * Checks that objects written by CMSObjectWriter into a byte buffer come back equal when
 * StdCMSObjectBroker reads them. Each test writes to the shared output stream first, then reads a
 * snapshot of the bytes. Reads must follow the order of the writes. The boolean argument on both
 * sides must match: with true a null is written and read back as null.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSObjectWriter;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.batch.StdChangelistResult;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The binary wire format: what CMSObjectWriter writes, StdCMSObjectBroker reads back equal.
 */
public class StdCMSObjectBrokerTest extends TestCase
{
    /**
     * JUnit 3 makes a new test instance for each test method, so each test starts with an empty
     * buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Takes a copy of the bytes written so far, so everything must be written before this is
     * called; later writes are not seen by the returned stream.
     */
    private DataInputStream in()
    {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    public void testContentTransferRoundTrip() throws Exception
    {
        ContentId cid = new StdContentId(3, 7);
        // Two versions of one content id that differ only by commit id; v1 is later given as the
        // previous version of v2.
        RealContentId v1 = new StdRealContentId(cid, 1700000000L);
        RealContentId v2 = new StdRealContentId(cid, 1700000001L);
        StdContentData data = new StdContentData(v2);
        // Non-ASCII text checks that strings keep their characters through the encoding.
        data.setComponent("text", "title", "Grüße ☃");
        // One reference is a plain ContentId and one is a RealContentId; the assertions below need
        // the reader to keep that difference.
        data.setContentReference("refs", "parent", new StdContentId(6, 1));
        data.setContentReference("refs", "pinned", new StdRealContentId(6, 2, 5L));
        // The file URI holds an escaped space and must come back unchanged.
        data.setFile("files", "a b.txt", "content://3-7-1700000001/a%20b.txt");
        StdContentHistory history = new StdContentHistory(
                new StdContentInfo(cid, true, "ext.id", "alice", 1000L, null, new StdContentId(6, 1), v2),
                new VersionInfo[] { new StdVersionInfo(v1, 1, 1000L, "alice", null),
                        new StdVersionInfo(v2, 2, 2000L, "bob", v1) });
        // The version info is looked up in the history by v2's commit id, so it is the entry whose
        // previous version is v1.
        StdContentTransfer transfer = new StdContentTransfer(v2, history, history.getVersionInfo(v2.getCommitId()), data, 20000);

        // With false on both sides the object is written and read as non-null.
        CMSObjectWriter.writeContentTransfer(out, false, transfer);
        ContentTransfer read = StdCMSObjectBroker.readContentTransfer(in(), false);

        // the content info goes without the version history
        assertEquals(new StdContentTransfer(v2, new StdContentInfo(history), transfer.getVersionInfo(), data, 20000), read);
        assertEquals("Grüße ☃", read.getContentData().getComponent("text", "title"));
        assertTrue(read.getContentData().getContentReference("refs", "pinned") instanceof RealContentId);
        assertFalse(read.getContentData().getContentReference("refs", "parent") instanceof RealContentId);
        // The link from v2 back to v1 must survive the trip.
        assertEquals(v1, read.getVersionInfo().getPreviousVersion());
        assertNull(read.getContentInfo().getAclId());
    }

    public void testCommandAndChangelistRoundTrip() throws Exception
    {
        ContentTransferCommand cmd = StdContentTransferCommand.createNewContentVersionedCommand(3, 5,
                new StdRealContentId(3, 8, 1700000000L));
        // The command is written and the changelist follows it in the same stream, so the reads
        // below must take them in that order.
        cmd.addToView(1);
        // After a null is set, the command still reports its external id as set, as asserted
        // below. The set flag therefore travels apart from the value.
        cmd.setExternalId(null);
        cmd.setKeepLock(true);
        // A changelist with one event, built so that the copy read back has a null next event id.
        ChangelistResult changes = new StdChangelistResult(Arrays.<EventInfo> asList(
                new StdEventInfo(new StdEventId(4), 2, 1, new StdContentId(3, 8), 1700000000L, 1234L)),
                new StdEventId(3), null);

        CMSObjectWriter.writeContentTransferCommand(out, false, cmd);
        CMSObjectWriter.writeChangelistResult(out, false, changes);
        DataInputStream in = in();
        ContentTransferCommand readCmd = StdCMSObjectBroker.readContentTransferCommand(in, false);
        ChangelistResult readChanges = StdCMSObjectBroker.readChangelistResult(in, false);

        assertEquals(cmd, readCmd);
        assertTrue(readCmd.isExternalIdSet() && readCmd.getKeepLock());
        assertEquals(1, readCmd.getViewIds()[0]);
        assertEquals(changes, readChanges);
        assertNull(readChanges.getNextEventId());
        // -1 shows that the two reads used up every byte written, with nothing left over.
        assertEquals(-1, in.read());
    }

    public void testNullFlagAndTypeCheck() throws Exception
    {
        // A null is written with the nullable flag, then a plain content id is written without it.
        CMSObjectWriter.writeContentId(out, true, null);
        CMSObjectWriter.writeContentId(out, false, new StdContentId(1, 2));
        DataInputStream in = in();
        assertNull(StdCMSObjectBroker.readContentId(in, true));
        try {
            // Reading a plain content id as a real content id must fail with IOException, not
            // return an object of the wrong kind.
            StdCMSObjectBroker.readRealContentId(in, false);
            fail("a content id read as a real content id");
        } catch (IOException expected) {
        }
    }
}
