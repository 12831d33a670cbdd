/*
 * Starts a hub in a temp directory, connects a client application, and commits three contents as
 * the subject alice through the content service: one article before a timestamp, then an article
 * and a department after it. CMChangesProviderSE must return only the two later commits, ascending
 * by default and reversed with SORT_DESCENDING. The same contents then feed database search
 * expressions: a LIKE on the title component, a sort by title, and a search for locked content
 * after one lock. The fields are set inside the test, so tearDown frees whatever got started.
 */
package com.dorvavia.cm.changes;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.SortOrder;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A client application asks the hub for the content changed since a time and for database
 * search expressions (a component value, sorted by one, locked content).
 */
public class CMChangesProviderSEHubTest extends TestBase
{
    private final CMSubject alice = new StdCMSubject("alice", "", "test");
    private HubServer hub;
    private StandardApplication application;
    private ContentService contentService;

    public void testChangesSinceATimeAndASearchExpression() throws Exception
    {
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        application = new StandardApplication("changes-test");
        CmClient client = hub.connect(application);
        CMServer cmServer = client.getCMServer();
        contentService = client.getContentRepository().getContentService();
        int article = cmServer.getMajorByName("Article");

        RealContentId old = commit(article, "Old");
        // The 5 ms sleeps on both sides put since strictly between the commit times of Old and
        // First, so Old falls before the cutoff and First after it even when the clock is coarse.
        Thread.sleep(5);
        long since = System.currentTimeMillis();
        Thread.sleep(5);
        RealContentId first = commit(article, "First");
        RealContentId second = commit(cmServer.getMajorByName("Department"), "Second");

        List<VersionedContentId> changed = new CMChangesProviderSE(cmServer).getChangedContents(since);
        // Both later commits come back whatever their major, the article First before the
        // department Second in commit order; Old is left out because it was committed before
        // since.
        assertEquals(Arrays.asList(id(first), id(second)), changed);
        assertEquals(Arrays.asList(id(second), id(first)),
            new CMChangesProviderSE(cmServer, CMChangesProviderSE.SORT_DESCENDING).getChangedContents(since));

        // The pattern %ld matches titles ending in ld, so among the articles only Old matches;
        // Second is already excluded by the Major filter.
        SearchExpression titled = new Major(article).and(new ComponentValue("text", "title", "%ld", SearchExpression.LIKE));
        assertEquals(Arrays.asList(id(old)), Arrays.asList(cmServer.findContentIdsBySearchExpression(titled)));
        // sorted by a component value; the locked content
        assertEquals(Arrays.asList(id(first), id(old)), Arrays.asList(cmServer.findContentIdsBySearchExpression(
            new Major(article).and(new ComponentValue("text", "title", SortOrder.ASCENDING)))));
        // Only First is locked, for 60000 ms by alice, so the lock search must return it alone.
        client.getContentRepository().getLockService().lock(new ContentId[] { first }, 60000, alice);
        assertEquals(Arrays.asList(id(first)), Arrays.asList(cmServer.findContentIdsBySearchExpression(new LockedBy())));
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Setup happens inside the test, so if the hub fails to start or connect, the later fields
        // stay null; the checks skip those, and finally still runs the base tearDown.
        try {
            if (application != null) {
                application.destroy();
            }
            if (hub != null) {
                hub.stop();
            }
        } finally {
            super.tearDown();
        }
    }

    /**
     * Creates a new content of the given major as alice, sets its text/title component and commits
     * it, returning the real id of the committed version that the assertions compare against.
     */
    private RealContentId commit(int major, String title) throws Exception
    {
        ContentTransferCommand create = contentService.createNewContent(major, true, 10, alice);
        ContentData data = create.createContentData();
        data.setComponent("text", "title", title);
        create.setContentData(data);
        return contentService.commit(create, null, alice).getRealContentId();
    }

    private static VersionedContentId id(RealContentId id)
    {
        // Gives the versioned form the changes provider and the searches return: major, minor and
        // the commit id as version, narrowed from long to int.
        return new VersionedContentId(id.getMajor(), id.getMinor(), (int) id.getCommitId());
    }
}
