/*
 * Each test gets its own hub in the temp directory and a connected client application, made in
 * setUp and destroyed in tearDown. Tests log in, import XML batches through
 * DispatchingDocumentImporter, and check: a policy built from an input template, with commit, lock
 * and unlock; which policy versions PolicyCMServer caches; a content list wrapper writing its list
 * definition; and that an unresolved external id aborts the whole batch.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.policy.ContentListWrapperPolicy;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.Caller;

/**
 * A client application logs in to the hub through CmClient and works on content through PolicyCMServer
 * and CMServer.
 */
public class CmClientHubTest extends TestBase
{
    private HubServer hub;
    private StandardApplication application;
    private CmClient client;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(getTempDir());
        hub.start();
        application = new StandardApplication("cm-test");
        client = hub.connect(application);
    }

    @Override
    protected void tearDown() throws Exception
    {
        application.destroy();
        hub.stop();
        super.tearDown();
    }

    public void testPolicyFromInputTemplateCommitLockUnlock() throws Exception
    {
        // The logged-in caller is set on each server the test uses, on PolicyCMServer here and on
        // CMServer before the locks.
        Caller caller = client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null);
        PolicyCMServer policyCMServer = client.getPolicyCMServer();
        policyCMServer.setCurrentCaller(caller);
        // The imported input template names ContentPolicy in its policy component, which is why
        // content created from it must come back as a ContentPolicy.
        new DispatchingDocumentImporter(policyCMServer).importXML(
            "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid>"
            + "<major>InputTemplate</major><externalid>test.Template</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">" + ContentPolicy.class.getName()
            + "</component></content></batch>");

        ContentId template = new ExternalContentId("test.Template");
        Policy policy = policyCMServer.createContent(policyCMServer.getMajorByName("Article"), template);
        assertTrue(policy instanceof ContentPolicy);
        policy.getContent().setName("Hello");
        policyCMServer.commitContent(policy);
        ContentId id = policy.getContentId().getContentId();

        ContentPolicy read = (ContentPolicy) policyCMServer.getPolicy(id);
        assertEquals("Hello", read.getName());
        // Ids are compared without their version, because the template was referenced by its
        // external id and the created content's versioned id differs from the plain one.
        assertEquals(policyCMServer.getPolicy(template).getContentId().getContentId(),
            read.getInputTemplate().getContentId().getContentId());

        CMServer cmServer = client.getCMServer();
        cmServer.setCurrentCaller(caller);
        cmServer.lock(id, 0, 60000);
        // The hub is fresh, so exactly one lock exists after locking and none after unlocking.
        assertEquals(1, cmServer.findAllLocks().length);
        cmServer.unlock(id);
        assertEquals(0, cmServer.findAllLocks().length);
    }

    public void testPolicyCacheKeepsOnlyCommittedVersions() throws Exception
    {
        PolicyCMServer policyCMServer = HubServer.login(client);
        Policy created = policyCMServer.createContent(policyCMServer.getMajorByName("Article"), (ContentId) null);
        policyCMServer.commitContent(created);
        ContentId id = created.getContentId().getContentId();

        Policy committed = policyCMServer.getPolicy(id);
        // A committed version is cached: two lookups return the same instance.
        assertSame(committed, policyCMServer.getPolicy(id));

        Policy working = policyCMServer.createContentVersion(committed.getContentId());
        // A working, uncommitted version is not cached: each lookup builds a new instance.
        assertNotSame(policyCMServer.getPolicy(working.getContentId()), policyCMServer.getPolicy(working.getContentId()));
        policyCMServer.commitContent(working);
        Policy latest = policyCMServer.getPolicy(id);
        // After the commit, the plain id resolves to a new instance whose versioned id is the
        // former working version.
        assertNotSame(committed, latest);
        assertEquals(working.getContentId(), latest.getContentId());
    }

    public void testContentListWrapperPolicyRegistersItsListWithTheConfiguredDefinition() throws Exception
    {
        PolicyCMServer policyCMServer = HubServer.login(client);
        // The template gives the wrapper its list name feeds and definition feedsDefinition;
        // creating content from it must store the definition under dorvavia.ContentLists, in a
        // component named after the list.
        new DispatchingDocumentImporter(policyCMServer).importXML(
            "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid>"
            + "<major>InputTemplate</major><externalid>test.Feeds</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">" + ContentListWrapperPolicy.class.getName()
            + "</component><component group=\"parameter\" name=\"contentListName\">feeds</component>"
            + "<component group=\"parameter\" name=\"contentListDefinition\">feedsDefinition</component></content></batch>");

        Policy policy = policyCMServer.createContent(policyCMServer.getMajorByName("Article"), new ExternalContentId("test.Feeds"));
        assertEquals("feedsDefinition", policy.getContent().getComponent("dorvavia.ContentLists", "feeds"));
    }

    public void testUnknownExternalIdAbortsTheBatch() throws Exception
    {
        PolicyCMServer policyCMServer = HubServer.login(client);
        // The batch refers to test.nowhere, which does not exist. The import must fail with an
        // error naming it, and test.a from the same batch must not be created.
        try {
            new DispatchingDocumentImporter(policyCMServer).importXML(
                "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid>"
                + "<major>Article</major><externalid>test.a</externalid></contentid></metadata><contentlist><entry>"
                + "<metadata><referred-content><contentid><externalid>test.nowhere</externalid></contentid>"
                + "</referred-content></metadata></entry></contentlist></content></batch>");
            fail();
        } catch (Exception e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("test.nowhere"));
        }
        assertNull(policyCMServer.findContentIdByExternalId(new ExternalContentId("test.a")));
    }
}
