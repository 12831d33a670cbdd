/*
 * Checks that a client application reads content of an external system through the adapter, using
 * a hub server and an in-process stub of that system. The first test writes connection properties
 * that point each adapter service at a path under the stub's URL and map the stub to major 20. It
 * then builds and initializes the application and drives one heartbeat by hand so the hub records
 * an alias. The second test calls the content, file and changes web-service clients directly
 * against the stub. The fields hold what a test started and stay null for anything it did not
 * start.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.adapter.AspectUtil;
import com.dorvavia.cm.adapter.ws.stub.ExternalContentSystemStub;
import com.dorvavia.cm.client.AdaptingContentRepositoryClient;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import com.sun.jersey.api.client.Client;

import java.io.File;
import java.io.InputStream;

/**
 * A client application whose connection properties name an external system reads that system's
 * content (major 20) through the adapter, and the hub's majors from the hub.
 */
public class ContentAdapterWebServiceClientTest extends TestBase
{
    private HubServer _hub;
    private ExternalContentSystemStub _external;
    private StandardApplication _application;

    /**
     * The second test starts no hub and no application, so each stop is guarded by a null check.
     * The finally block makes super.tearDown run even when a stop throws.
     */
    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_application != null) {
                _application.destroy();
            }
            if (_external != null) {
                _external.stop();
            }
            if (_hub != null) {
                _hub.stop();
            }
        } finally {
            super.tearDown();
        }
    }

    public void testClientReadsExternalContentThroughTheAdapter() throws Exception
    {
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        _external = new ExternalContentSystemStub();
        // Two puts under the same id make version 1 with title "First" and version 2 with title
        // "Second". The version, title and history assertions below rely on this.
        _external.put("a1", article("First"));
        _external.put("a1", article("Second"));
        // The file is attached to version 2 only, which is the version the file URI below is built
        // from.
        _external.putFile("a1", 2, "img/logo.txt", "logo".getBytes("UTF-8"));

        String url = _external.getUrl();
        // Each adapter service URL is the stub's base URL with a suffix appended. The major id 20
        // set here is the major that the reads below put in their ContentIds.
        File properties = writeFile(new File(getTempDir(), "connection.properties"), "connectionPropertiesVersion=1\ncm.httpEnvironment.serviceUrl=" + _hub.getContentHubUrl()
            + "\ncm.adapter.contentServiceUrl=" + url + "content\ncm.adapter.changesServiceUrl=" + url + "changes"
            + "\ncm.adapter.fileServiceUrl=" + url + "files\ncm.adapter.pingUrl=" + url + "ping"
            + "\ncm.adapter.versionHistoryServiceUrl=" + url + "history"
            + "\ncm.adaptedMajor.majorId=20\ncm.adaptedMajor.majorName=External\ncm.adaptedMajor.recordChanges=true"
            + "\ncm.adaptedMajor.changesUpdateInterval=0\n");

        _application = new StandardApplication("adapter-test");
        ConnectionProperties connectionProperties = new ConnectionProperties(properties.toURI().toURL());
        // The client is created and added to the application before the application reads the same
        // properties and is initialized.
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(_application, connectionProperties);
        _application.readConnectionProperties(connectionProperties);
        _application.init();

        // the heartbeat reads the changes feed, and the hub keeps an alias for each external content
        AdaptingContentRepositoryClient adapting = (AdaptingContentRepositoryClient)
            _application.getApplicationComponent(AdaptingContentRepositoryClient.DEFAULT_COMPOUND_NAME);
        // The heartbeat is called directly with the current time, so the alias exists before it is
        // looked up just below.
        adapting.getAdaptingRepositorySettings().getRepository().heartbeat(System.currentTimeMillis());
        CMServer cmServer = client.getCMServer();
        VersionedContentId alias =
            cmServer.findContentIdByExternalId(new ExternalContentId(AspectUtil.aliasExternalId(20, "a1")));
        assertNotNull(alias);
        // The alias is stored in the hub's AdaptedContentWrapper major, not in major 20.
        assertEquals(cmServer.getMajorByName("AdaptedContentWrapper"), alias.getMajor());

        // The external content is addressed by the adapted major 20 together with the alias's
        // minor.
        ContentId external = new ContentId(20, alias.getMinor());
        ContentRead content = cmServer.getContent(external);
        assertEquals(2, content.getContentId().getVersion());
        assertEquals("Second", content.getComponent("", "title"));
        assertEquals("First", cmServer.getContent(new VersionedContentId(external, 1)).getComponent("", "title"));
        // The history holds 2 entries, one for each put of "a1".
        assertEquals(2, client.getContentRepository().getContentService().getContentHistory(
            new StdContentId(20, alias.getMinor()), StdCMSubject.NOBODY_CALLER).getVersionInfos().length);
        // The URI combines the versioned id (version 2) with the file path, so the file service
        // reads the file attached to that version.
        String uri = ServiceLegacyUtil.createURI(content.getContentId(), "img/logo.txt").toString();
        InputStream file = client.getContentRepository().getFileService().getFile(uri, StdCMSubject.NOBODY_CALLER);
        // Scanner.next returns the first token of the stream, "logo".
        assertEquals("logo", new java.util.Scanner(file, "UTF-8").next());
        file.close();

        // the hub's majors are read from the hub
        assertEquals(alias.getContentId(), cmServer.getContent(alias).getContentId().getContentId());

    }

    public void testNotFoundVersionsFilePathsAndChangeTokens() throws Exception
    {
        _external = new ExternalContentSystemStub();
        _external.put("b", article("B"));
        _external.putFile("b", 1, "docs/a.txt", "abc".getBytes("UTF-8"));
        Client http = Client.create();

        ContentServiceClient content = new ContentServiceClient(http.resource(_external.getUrl() + "content"));
        assertEquals(1, content.fetch("b", null).version);
        assertNull(content.fetch("missing", null));
        // Content "b" has only version 1, so asking for version 7 gives null, just as an unknown
        // id does.
        assertNull(content.fetch("b", 7));

        FileServiceClient files = new FileServiceClient(http.resource(_external.getUrl() + "files"),
            new FileServicePathConfig());
        assertEquals(3, files.head("b", 1, "docs/a.txt").getSize());
        // "docs/a.txt" was put on version 1 only, so head for version 2 gives null. For version 1
        // the size is 3, the byte count of "abc".
        assertNull(files.head("b", 2, "docs/a.txt"));

        ChangesServiceClient changes = new ChangesServiceClient(http.resource(_external.getUrl() + "changes"));
        // A null token fetches the feed from its start. The returned next token makes a later
        // fetch return only events added after this one.
        ChangeList all = changes.fetch(null);
        assertEquals("CREATED", all.events.get(0).type);
        assertEquals("b", all.events.get(0).id.id);
        _external.delete("b");
        ChangeList next = changes.fetch(all.next);
        assertEquals(1, next.events.size());
        assertEquals("DELETED", next.events.get(0).type);
        // After the DELETED event has been read, its next token yields no further events.
        assertEquals(0, changes.fetch(next.next).events.size());
    }

    private static String article(String title)
    {
        // The title is the map's "title" entry, which the first test reads back as component ("",
        // "title").
        return "<article typeName=\"java.util.HashMap\"><title typeName=\"java.lang.String\">" + title + "</title></article>";
    }
}
