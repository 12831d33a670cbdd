/*
 * Commits one content to a TinyContentRepository in the temp dir, closes it, then runs three
 * storage dump mains, each in its own JVM, on the alias index and data files and checks their
 * printed output. StatusFile prints the index header, IndexFile prints the same header followed by
 * the index entries, and IndexedDataStorage in verbose mode shows the stored external id alias.
 */
package com.dorvavia.common.io;

import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;

/**
 * The storage dump mains, run as a user runs them, print the alias index and data files of a tiny repository.
 */
public class StorageDumpMainsTest extends TestBase
{
    public void testDumpTinyRepositoryStorage() throws Exception
    {
        File dir = getTempDir();
        CMSubject caller = new StdCMSubject("alice", "", "test");
        TinyContentRepository repo = new TinyContentRepository(dir.getAbsolutePath());
        ContentService cs = repo.getContentService();
        // The content gets major 3, which the data dump later shows as ContentId(3.0) under its
        // external id.
        ContentTransferCommand cmd = cs.createNewContent(3, true, 0, caller);
        cmd.addToView(1);
        cmd.setExternalId("my.article");
        cs.commit(cmd, null, caller);
        // The repository is closed before the mains read its files.
        repo.close();

        String index = new File(dir, "aliases.idx").getPath();
        // Both index dumps get "6" as their second argument, which appears as the header's "(6)"
        // in the output.
        String status = run(StatusFile.class, index, "6");
        assertTrue(status, status.startsWith("-- HEADER (6) --------\nStatus: 0x0\n"));

        String entries = run(IndexFile.class, index, "6");
        // The entry dump must begin with exactly the header that StatusFile printed.
        assertTrue(entries, entries.startsWith(status.trim()) && entries.contains("-- INDEX (16) --------"));
        assertTrue(entries, entries.contains("POSITION: "));

        // -v asks for the verbose dump of the first alias data file.
        String data = run(IndexedDataStorage.class, "-v", new File(dir, "aliases0.dat").getPath());
        assertTrue(data, data.contains("externalIdmy.article=ContentId(3.0)"));
    }

    private String run(Class<?> main, String... args) throws Exception
    {
        // Returns the main's output, which the callers use as their assertion messages.
        return new JavaMain(getTempDir(), main.getName(), new String[0], args).run("");
    }
}
