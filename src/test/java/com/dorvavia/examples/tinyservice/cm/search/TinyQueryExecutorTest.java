/*
 * Commits article and department contents into a tiny repository on a temp dir, runs database
 * search expressions through a fresh TinyQueryExecutor and compares the returned versioned ids, in
 * order, with the expected ones. Each test assigns repo and cs first, because search and create
 * read those fields.
 */
package com.dorvavia.examples.tinyservice.cm.search;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.SortOrder;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.test.common.TestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database search expressions and changes since a time, answered by the tiny repository.
 */
public class TinyQueryExecutorTest extends TestBase
{
    private final CMSubject alice = new StdCMSubject("alice", "", "test");
    private TinyContentRepository repo;
    private ContentService cs;

    public void testSearchExpressionsOnCommittedVersions() throws Exception
    {
        repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        cs = repo.getContentService();
        int article = repo.getMajorService().getMajorByName("Article").getId();
        int department = repo.getMajorService().getMajorByName("Department").getId();

        ContentTransfer first = create(article, "First");
        ContentTransfer other = create(article, "Other");
        create(department, "Desk");
        // The sleeps put since strictly after the three creates and before the update, so a
        // millisecond commit time can fall on either side of it.
        Thread.sleep(5);
        long since = System.currentTimeMillis();
        Thread.sleep(5);
        // Updating first makes second a newer version of the same content, so the article major
        // now has three versions: first, second and other.
        ContentTransferCommand update = cs.createContentTransferUpdateCommand(first.getRealContentId(),
            first.getContentData(), false, alice);
        ContentData changed = update.copyContentData();
        changed.setComponent("text", "title", "Second");
        update.setContentData(changed);
        ContentTransfer second = cs.commit(update, null, alice);

        // changes since a time, as CMChangesProviderSE asks for them
        assertEquals(ids(second), search(CommittedTime.after(since, SortOrder.ASCENDING)));
        assertEquals(ids(first, second, other), search(new Major(article)));
        // Latest committed drops first, which second superseded, while other has only one version.
        assertEquals(ids(second, other), search(new Major(article).and(Version.latestCommitted())));
        assertEquals(ids(first), search(new ComponentValue("text", "title", "Fir%", SearchExpression.LIKE)));
        // Excluding the title Other and restricting to articles leaves both versions of the first
        // content.
        assertEquals(ids(first, second), search(new ComponentValue("text", "title", "Other",
            SearchExpression.NOT_EQUALS).and(new Major(article))));
        // Of the two latest committed articles, ordered by content id descending, limit(1, 1) is
        // expected to yield only second.
        assertEquals(ids(second), search(SearchExpression.limit(1, 1,
            OrderByContentId.descending(new Major(article).and(Version.latestCommitted())))));
        // With time 0 every article version qualifies, so only the ordering counts: descending
        // commit time puts the newest commit, second, at the front.
        assertEquals(ids(second).get(0),
            search(new Major(article).and(CommittedTime.after(0, SortOrder.DESCENDING))).get(0));
        repo.close();
    }

    /** A sort by a component value keeps its order when another condition on a component follows it. */
    public void testSortByComponentValueThenAnotherComponentCondition() throws Exception
    {
        repo = new TinyContentRepository(getTempDir().getAbsolutePath());
        cs = repo.getContentService();
        // Major 1 is used by number; ranks are stored as the strings 1, 2 and 3.
        ContentTransfer low = create(1, "Harbour low", "1");
        ContentTransfer high = create(1, "Harbour high", "2");
        create(1, "Other", "3");
        // The LIKE filter drops Other, and the descending rank sort must still hold after it: rank
        // 2 (high) before rank 1 (low).
        assertEquals(ids(high, low), search(new ComponentValue("text", "rank", SortOrder.DESCENDING)
            .and(new ComponentValue("text", "title", "Harb%", SearchExpression.LIKE))));
        repo.close();
    }

    private List<VersionedContentId> search(SearchExpression expression) throws Exception
    {
        // A new executor is built for every call; reset, transform and executeQuery are called in
        // that order.
        TinyQueryExecutor executor = new TinyQueryExecutor(((TinyContentService) cs).getPersistentStorage(),
            repo.getMajorService(), repo.getLockService());
        executor.reset();
        executor.transform(expression);
        // The result is copied into a list so assertEquals compares it element by element with the
        // list from ids.
        return new ArrayList<VersionedContentId>(executor.executeQuery(null, null));
    }

    private ContentTransfer create(int major, String title, String... rank) throws Exception
    {
        ContentTransferCommand create = cs.createNewContent(major, true, 10, alice);
        ContentData data = create.createContentData();
        data.setComponent("text", "title", title);
        // Without a rank argument the rank component is set to null.
        data.setComponent("text", "rank", rank.length > 0 ? rank[0] : null);
        create.setContentData(data);
        return cs.commit(create, null, alice);
    }

    private static List<VersionedContentId> ids(ContentTransfer... transfers)
    {
        List<VersionedContentId> ids = new ArrayList<VersionedContentId>();
        for (ContentTransfer t : transfers) {
            // The commit id is narrowed to int for VersionedContentId, so the ids only match while
            // it stays within int range.
            ids.add(new VersionedContentId(t.getRealContentId().getMajor(), t.getRealContentId().getMinor(),
                (int) t.getRealContentId().getCommitId()));
        }
        return ids;
    }
}
