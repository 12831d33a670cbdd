package com.dorvavia.community;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.community.blog.BlogPostList;
import com.dorvavia.community.blog.BlogPostListFactory;
import com.dorvavia.community.blog.BlogYear;
import com.dorvavia.community.comment.CommentList;
import com.dorvavia.community.comment.CommentListFactory;
import com.dorvavia.community.list.ContentIdListSlice;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * SITE-13 against the hub: posts added to a blog come back newest first, by month of the archive
 * and a page at a time; the comments on a post page the same way.
 */
public class CommunityListsTest extends TestBase
{
    private HubServer _hub;
    private StandardApplication _application;
    private CmClient _client;
    private PolicyCMServer _cmServer;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        _application = new StandardApplication("community");
        ConnectionProperties connectionProperties = new ConnectionProperties(_hub.getConnectionPropertiesUrl());
        _client = (CmClient) HttpCmClientHelper.createAndAddToApplication(_application, connectionProperties);
        _application.readConnectionProperties(connectionProperties);
        _application.init();
        _cmServer = _client.getPolicyCMServer();
        _cmServer.setCurrentCaller(_client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
        new DispatchingDocumentImporter(_cmServer).importXML(
            getClass().getResourceAsStream("/com/dorvavia/siteengine/content.xml"));
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _application.destroy();
        } finally {
            _hub.stop();
            super.tearDown();
        }
    }

    public void testPostsAndCommentsAreBrowsedNewestFirst() throws Exception
    {
        ContentId blog = id("site.example.news");
        List<ContentId> posts = new ArrayList<ContentId>();
        for (int i = 0; i < 3; i++) {
            posts.add(article("community.post." + i));
        }

        BlogPostList blogPosts = new BlogPostListFactory().create(_client, blog);
        for (ContentId post : posts) {
            blogPosts.addPost(post);
        }
        assertEquals(3, blogPosts.getNumberOfPostsAddedToList());

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        List<BlogYear> archive = blogPosts.getBlogYears();
        assertEquals(1, archive.size());
        assertEquals(now.get(Calendar.YEAR), archive.get(0).getYear());
        assertEquals(now.get(Calendar.MONTH), archive.get(0).getMonths().get(0).getMonth());
        assertEquals(Arrays.asList(posts.get(2), posts.get(1), posts.get(0)),
            ids(blogPosts.getSliceByMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 10)));

        CommentList comments = new CommentListFactory().create(_client, posts.get(0));
        List<ContentId> written = new ArrayList<ContentId>();
        for (int i = 0; i < 5; i++) {
            written.add(article("community.comment." + i));
            comments.addFirst(written.get(i));
        }
        ContentIdListSlice first = comments.getSlice(0, 2);
        assertEquals(Arrays.asList(written.get(4), written.get(3)), ids(first));
        ContentIdListSlice second = comments.getSlice(first.getNextSliceStartIndex(), 2);
        assertEquals(Arrays.asList(written.get(2), written.get(1)), ids(second));
        ContentIdListSlice last = comments.getSlice(second.getNextSliceStartIndex(), 2);
        assertEquals(Arrays.asList(written.get(0)), ids(last));
        assertEquals(-1, last.getNextSliceStartIndex());
    }

    private ContentId article(String externalId) throws Exception
    {
        new DispatchingDocumentImporter(_cmServer).importXML("<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
            + "<content><metadata><contentid><major>Article</major><externalid>" + externalId + "</externalid></contentid>"
            + "<input-template><externalid>p.siteengine.IT.Article</externalid></input-template>"
            + "<security-parent><externalid>site.example.news</externalid></security-parent></metadata>"
            + "<component group=\"title\" name=\"value\">" + externalId + "</component></content></batch>");
        return id(externalId);
    }

    private ContentId id(String externalId) throws Exception
    {
        return _cmServer.findContentIdByExternalId(new ExternalContentId(externalId)).getContentId();
    }

    private static List<ContentId> ids(ContentIdListSlice slice)
    {
        List<ContentId> ids = new ArrayList<ContentId>();
        for (ContentId id : slice.getContentIds()) {
            ids.add(id.getContentId());
        }
        return ids;
    }
}
