/*
 * Exercises a TinyContentRepository stored in a temp dir through its content, file, lock, batch
 * and legacy services, as two subjects: alice mostly writes and bob reads or competes for locks.
 * Most tests open a repository, act through one service and close it; the lifecycle test reopens
 * the same directory to show that content, external ids and the changelist persist, and one test
 * builds a TinyContentService alone to set its options. commitOnView0 puts each command on view 0
 * before committing.
 */
package com.dorvavia.examples.tinyservice.cm.server;

import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Content, files, locks and the changelist of a TinyContentRepository on a temp dir.
 */
public class TinyContentRepositoryTest extends TestBase
{
    private final CMSubject alice = new StdCMSubject("alice", "", "test");
    private final CMSubject bob = new StdCMSubject("bob", "", "test");

    public void testContentLifecycleSeenBySecondRepository() throws Exception
    {
        String dir = getTempDir().getAbsolutePath();
        TinyContentRepository repo = new TinyContentRepository(dir);
        ContentService cs = repo.getContentService();
        int article = repo.getMajorService().getMajorByName("Article").getId();

        ContentTransferCommand create = cs.createNewContent(article, true, 10, alice);
        // The content is placed on view 1, the view the reads below pass.
        create.addToView(1);
        create.setExternalId("my.article");
        ContentData data = create.createContentData();
        data.setComponent("text", "title", "First");
        create.setContentData(data);
        ContentTransfer v1 = cs.commit(create, null, alice);
        assertEquals(StatusCode.OK, v1.getStatusCode());
        ContentId id = v1.getRealContentId().getContentId();

        assertEquals(id, cs.translateExternalId("my.article", alice));
        ContentTransfer read = cs.getContent(id, 1, -1, null, alice);
        assertEquals("First", read.getContentData().getComponent("text", "title"));

        // The update starts from v1 with the data just read; copyContentData gives a copy to
        // change, which is then set back on the command.
        ContentTransferCommand update = cs.createContentTransferUpdateCommand(v1.getRealContentId(), read.getContentData(), false, alice);
        update.addToView(1);
        ContentData changed = update.copyContentData();
        changed.setComponent("text", "title", "Second");
        update.setContentData(changed);
        RealContentId v2 = cs.commit(update, null, alice).getRealContentId();
        // A new version gets a larger commit id than the one it follows.
        assertTrue(v2.getCommitId() > v1.getRealContentId().getCommitId());

        ContentHistory history = cs.getContentHistory(id, alice);
        assertEquals(2, history.getVersionInfos().length);
        assertEquals(v2, history.getLatestCommittedId());
        // The old version stays readable by its real id, with its old title.
        assertEquals("First", cs.getContent(v1.getRealContentId(), null, alice).getContentData().getComponent("text", "title"));
        repo.close();

        // A second repository on the same directory reads what the first one stored before it was
        // closed.
        TinyContentRepository second = new TinyContentRepository(dir);
        ContentService cs2 = second.getContentService();
        assertEquals(id, cs2.translateExternalId("my.article", bob));
        assertEquals("Second", cs2.getContent(id, 1, -1, null, bob).getContentData().getComponent("text", "title"));

        // From event 1, at most 10: the create and the update of this content show as one event
        // carrying v2's commit id, and a null next event id means no further page.
        ChangelistResult changes = second.getBatchService().getChangelist(new StdEventId(1), 10, false, bob);
        assertEquals(1, changes.size());
        EventInfo event = changes.get(0);
        assertEquals(id, event.getContentId());
        assertEquals(v2.getCommitId(), event.getVersion());
        assertNull(changes.getNextEventId());
        try {
            // An event id the repository never issued is refused with CMSNotFoundException rather
            // than an empty list.
            second.getBatchService().getChangelist(new StdEventId(99), 10, false, bob);
            fail("changelist from an unknown event id");
        } catch (CMSNotFoundException expected) {
        }

        // Removing returns the real ids of both versions; afterwards a read reports not found
        // through its status code and the external id no longer maps.
        RealContentId[] removed = cs2.removeContent(id, bob);
        assertEquals(2, removed.length);
        assertTrue(StatusCode.isNotFoundException(cs2.getContent(id, 1, -1, null, bob).getStatusCode()));
        assertNull(cs2.translateExternalId("my.article", bob));
        second.close();
    }

    public void testUploadReadListRemoveFile() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        FileService fs = repo.getFileService();
        // The path contains a space; the reported length is the 5 bytes of hello in UTF-8.
        FileInfo info = fs.uploadFile("content", "3-1-100", "/images/a b.txt",
                new ByteArrayInputStream("hello".getBytes("UTF-8")), "text/plain", alice);
        String uri = info.getURI();
        assertEquals(5, info.getLength());

        InputStream in = fs.getFile(uri, alice);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        in.close();
        assertEquals("hello", out.toString("UTF-8"));

        FileInfo[] listed = fs.getFileInfos(new String[] { uri }, alice);
        assertEquals(uri, listed[0].getURI());

        assertEquals(uri, fs.removeFile(uri, alice).getURI());
        // A removed file is answered with null, not an exception.
        assertNull(fs.getFile(uri, alice));
        repo.close();
    }

    public void testUploadFailsWhenTheIdFileCannotBeRead() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        FileService fs = repo.getFileService();
        String uri = fs.uploadFile("content", null, null, new ByteArrayInputStream("first".getBytes("UTF-8")), "text/plain", alice).getURI();
        // Overwrites the files directory's id file with an empty one after a successful upload.
        writeFile(new File(getTempDir(), "files/.nextid"), "");
        try {
            fs.uploadFile("content", null, null, new ByteArrayInputStream("second".getBytes("UTF-8")), "text/plain", alice);
            fail("an upload with an unreadable id file");
        } catch (CMSServerException expected) {
        }
        // The failed upload leaves the earlier file readable with its contents.
        assertEquals("first", readFully(fs.getFile(uri, alice)));
        repo.close();
    }

    public void testLockUnlockSteal() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        LockService ls = repo.getLockService();
        ContentId id = repo.getIdFactory().createContentId(3, 1);

        ls.lock(new ContentId[] { id }, 0, alice);
        // Any subject can read a lock; its locker is the subject that took it.
        LockInfo lock = ls.getLock(id, bob);
        assertEquals("alice", lock.getLocker().getPrincipal());
        try {
            // A second locker gets a conflict, with a status code classed as a conflict.
            ls.lock(new ContentId[] { id }, 0, bob);
            fail("locked twice");
        } catch (CMSConflictException expected) {
            assertTrue(StatusCode.isConflictException(expected.getStatusCode()));
        }
        try {
            // Bob cannot unlock alice's lock; he must steal it first.
            ls.unlock(new ContentId[] { id }, bob);
            fail("unlocked by another");
        } catch (CMSConflictException expected) {
        }

        // Stealing with the LockInfo read earlier makes bob the locker, after which his unlock
        // succeeds and no lock remains.
        ls.stealLocks(new LockInfo[] { lock }, bob);
        assertEquals("bob", ls.getLock(id, alice).getLocker().getPrincipal());
        ls.unlock(new ContentId[] { id }, bob);
        assertNull(ls.getLock(id, alice));
        repo.close();
    }

    public void testFailedLockKeepsTheCallersEarlierLock() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        LockService ls = repo.getLockService();
        ContentId mine = repo.getIdFactory().createContentId(3, 1);
        ContentId theirs = repo.getIdFactory().createContentId(3, 2);

        ls.lock(new ContentId[] { mine }, 0, alice);
        ls.lock(new ContentId[] { theirs }, 0, bob);
        try {
            // The batch fails on theirs, which bob holds; alice's lock on mine, taken before, must
            // survive that failure.
            ls.lock(new ContentId[] { mine, theirs }, 0, alice);
            fail("locked another's content");
        } catch (CMSConflictException expected) {
        }
        assertEquals("alice", ls.getLock(mine, bob).getLocker().getPrincipal());
        repo.close();
    }

    /**
     * Each commit to view 0 rewrites the view: a content on it stays found on it meanwhile.
     */
    public void testContentOnViewFoundWhileTheViewIsRewritten() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        ContentService cs = repo.getContentService();
        // The content read throughout is on view 0; the second content is the one updated, and
        // each of its commits to view 0 rewrites that view.
        ContentId id = commitOnView0(cs, cs.createNewContent(3, true, 0, alice)).getContentId();
        RealContentId first = commitOnView0(cs, cs.createNewContent(5, false, 0, alice));
        ExecutorService committer = Executors.newSingleThreadExecutor();
        // Fifty updates on another thread, each starting from the version the previous one
        // committed.
        Future<RealContentId> commits = committer.submit(() -> {
            RealContentId latest = first;
            for (int i = 0; i < 50; i++) {
                latest = commitOnView0(cs, cs.createContentTransferUpdateCommand(latest, null, false, alice));
            }
            return latest;
        });
        // Shutdown lets the executor's thread end after this one task without waiting for it.
        committer.shutdown();
        // The main thread reads the first content from view 0 as long as commits run; any read
        // that is not OK fails the test.
        while (!commits.isDone()) {
            assertEquals(StatusCode.OK, cs.getContent(id, 0, -1, null, bob).getStatusCode());
        }
        // get rethrows a failure of the committing thread, wrapped in ExecutionException, so it
        // fails the test too.
        commits.get();
        repo.close();
    }

    /**
     * A save of the ACL and security parent alone to committed content (as the client's setAclId and
     * setSecurityParentId send it) is kept in its content info, with a change event.
     */
    public void testContentInfoSavedToCommittedContentIsKept() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        RealContentId rid = commitOnView0(repo.getContentService(), repo.getContentService().createNewContent(2, true, 0, alice));
        // Only the ACL and security parent ids are set on this command.
        ContentTransferCommand save = StdContentTransferCommand.createUpdateCommand(rid, rid, null);
        save.setAclId(new StdContentId(0, 7));
        save.setSecurityId(new StdContentId(2, 0));
        LegacyService legacy = (LegacyService) repo.getLegacyService();
        legacy.legacySave(save, null, alice);
        ContentInfo info = legacy.loadContentInfo(rid.getContentId(), bob);
        assertEquals(new StdContentId(0, 7), info.getAclId());
        assertEquals(new StdContentId(2, 0), info.getSecurityId());
        // No new version results: the latest version is still the one committed.
        assertEquals(rid, legacy.getLatestVersion(rid.getContentId(), bob));
        // The first change event names the saved content.
        EventInfo event = repo.getBatchService().getChangelist(new StdEventId(1), 10, false, bob).get(0);
        assertEquals(rid.getContentId(), event.getContentId());
        assertEquals(1, event.getEventType()); // an update of the content info: clients read it again
        repo.close();
    }

    /**
     * A content is present on the view it was committed to, and not on another view.
     */
    public void testContentExistsOnlyOnItsView() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        TinyContentService cs = (TinyContentService) repo.getContentService();
        ContentId id = commitOnView0(cs, cs.createNewContent(3, true, 0, alice)).getContentId();
        // Committed only to view 0, the content is found there and not on view 1.
        assertTrue(cs.contentExists(id, 0, -1, bob));
        assertFalse(cs.contentExists(id, 1, -1, bob));
        repo.close();
    }

    /**
     * An update that sets the external id the content already has is committed.
     */
    public void testUpdateKeepingItsExternalIdIsCommitted() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        ContentService cs = repo.getContentService();
        ContentTransferCommand create = cs.createNewContent(3, true, 0, alice);
        create.setExternalId("kept.id");
        RealContentId v1 = commitOnView0(cs, create);
        ContentTransferCommand update = cs.createContentTransferUpdateCommand(v1, null, false, alice);
        // Setting the external id the content already maps to must not count as taking it twice.
        update.setExternalId("kept.id");
        RealContentId v2 = commitOnView0(cs, update);
        assertEquals(v2, cs.getContentHistory(v1.getContentId(), alice).getLatestCommittedId());
        // The external id still maps to the same content after the new version.
        assertEquals(v1.getContentId(), cs.translateExternalId("kept.id", alice));
        repo.close();
    }

    /**
     * A create with an external id that another content has stores nothing.
     */
    public void testCreateWithATakenExternalIdStoresNothing() throws Exception
    {
        TinyContentRepository repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        ContentService cs = repo.getContentService();
        ContentTransferCommand first = cs.createNewContent(3, true, 0, alice);
        first.setExternalId("taken.id");
        commitOnView0(cs, first);
        ContentTransferCommand second = cs.createNewContent(3, true, 0, alice);
        second.setExternalId("taken.id");
        try {
            // The second create fails with a conflict because another content holds the external
            // id.
            commitOnView0(cs, second);
            fail("external id mapped twice");
        } catch (CMSConflictException expected) {
        }
        // Nothing was stored under the id the failed command had pre-allocated: it has no history.
        assertNull(cs.getContentHistory(second.getPreAllocatedId(), alice));
        repo.close();
    }

    /**
     * Keeping the commit id of unversioned content leaves versioned content a new version on update.
     */
    public void testVersionedUpdateGetsANewCommitIdWhenUnversionedKeepIt() throws Exception
    {
        // Built alone, not through a repository, so the instance initializer can set both options
        // on the service before any call.
        TinyContentService cs = new TinyContentService(getTempDir().getAbsolutePath()) {{
            preAllocateRealContentId = false;
            unversionedKeepsCommitId = true;
        }};
        RealContentId v1 = commitOnView0(cs, cs.createNewContent(3, true, 0, alice));
        RealContentId v2 = commitOnView0(cs, cs.createContentTransferUpdateCommand(v1, null, false, alice));
        // Keeping commit ids for unversioned content must not stop this update from getting a
        // larger commit id.
        assertTrue(v2.getCommitId() > v1.getCommitId());
        cs.close();
    }

    private RealContentId commitOnView0(ContentService cs, ContentTransferCommand command) throws Exception
    {
        // Adds view 0 to the caller's command before committing and returns the real id of the
        // committed version; commit failures such as conflicts reach the caller as exceptions.
        command.addToView(0);
        return cs.commit(command, null, alice).getRealContentId();
    }
}
