package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.impl.MetadataTextminingUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.metadata.util.MetadataUtil;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.textmining.TextMiningClientFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The suggestion field of an indexed article in the example site (db-install's system content) asks the
 * text-mining service (its stand-in) about the article's title and body, for the site's taxonomy; the suggested
 * tag and the category of the site's tree whose id is the tree's prefix and the service's id of the entity are added
 * to the article's categorization beside the category it already has, and a word that no dimension of the taxonomy
 * knows is not suggested.
 */
public class CategorizationSuggestionHubTest extends TestBase
{
    private static final String ARTICLE = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata>"
        + "<contentid><major>Article</major><externalid>gui14.article</externalid></contentid><input-template>"
        + "<externalid>p.IT.IndexedArticle</externalid></input-template><security-parent><externalid>site.example.news"
        + "</externalid></security-parent></metadata><component group=\"title\" name=\"value\">Ferry strike</component>"
        + "<component group=\"body\" name=\"value\">The crews stopped work; no fishing boats either.</component></content>"
        // a category of the tree p.metadata.Subjects that the service knows: its id is the tree's prefix and the service's id
        + "<content><metadata><contentid><major>Department</major><externalid>subject-strike</externalid></contentid><input-template>"
        + "<externalid>p.TreeCategory</externalid></input-template><security-parent><externalid>p.metadata.Subjects</externalid>"
        + "</security-parent></metadata><component group=\"dorvavia.Content\" name=\"name\">Strike</component></content><content>"
        + "<metadata><contentid><major>Department</major><externalid>p.metadata.Subjects</externalid></contentid></metadata><contentlist>"
        + "<entry><metadata><referredContent><contentid><externalid>subject-strike</externalid></contentid></referredContent></metadata>"
        + "</entry></contentlist></content></batch>";

    private AdminGui gui;
    private StandardApplication client;
    private Server textMining;

    public void testSuggestedTagIsAddedToTheCategorization() throws Exception
    {
        gui = new AdminGui(getTempDir());
        gui.start();
        client = new StandardApplication("gui14-test");
        PolicyCMServer cmServer = HubServer.login(gui.getHub().connect(client));
        new DispatchingDocumentImporter(cmServer).importXML(new ByteArrayInputStream(ARTICLE.getBytes("UTF-8")));

        // the service knows the tag "ferry", the subject "strike" and the entity "fishing" of a dimension outside the site's taxonomy
        File entities = writeFile(new File(getTempDir(), "entities.properties"),
            "dimension.Tag/ferry=Tag\ndimension.Place/fishing=Place\np.metadata.Subjects/strike=Subjects\n");
        WebAppContext stub = new WebAppContext(new File(System.getProperty("basedir", "."), "stubs/textmining").getPath(),
            "/textmining");
        stub.addOverrideDescriptor(writeFile(new File(getTempDir(), "override-web.xml"), "<web-app><context-param><param-name>"
            + "textmining.dataFile</param-name><param-value>" + entities.getPath() + "</param-value></context-param></web-app>")
            .getPath());
        textMining = new Server(0);
        textMining.setHandler(stub);
        textMining.start();

        Policy article = cmServer.createContentVersion(cmServer.getPolicy(new ExternalContentId("gui14.article")).getContentId());
        MetadataAware categorization = (MetadataAware) article.getChildPolicy("categorization");
        categorization.setMetadata(new Metadata(new Dimension("p.metadata.Subjects", "Subjects", true,
            Collections.singletonList(new Entity("Transport")))));
        Policy suggest = article.getChildPolicy("suggest");
        assertEquals(Collections.singleton("site.example"), MetadataUtil.getTaxonomyIds(suggest));

        MetadataTextminingUtil.addAnnotationsToMetadata(new TextMiningClientFactory().create("http://localhost:"
            + ((ServerConnector) textMining.getConnectors()[0]).getLocalPort() + "/textmining"), suggest,
            (Policy) categorization);
        cmServer.commitContent(article);

        Metadata stored = ((MetadataAware) cmServer.getPolicy(new ExternalContentId("gui14.article"))
            .getChildPolicy("categorization")).getMetadata();
        assertEquals("ferry", stored.getDimensionById("dimension.Tag").getEntities().get(0).getName());
        List<Entity> subjects = stored.getDimensionById("p.metadata.Subjects").getEntities();
        assertEquals("Transport", subjects.get(0).getName());
        assertEquals("subject-strike", subjects.get(1).getId());
        assertNull(stored.getDimensionById("dimension.Place"));
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (textMining != null) {
                textMining.stop();
            }
            if (client != null) {
                client.destroy();
            }
        } finally {
            if (gui != null) {
                gui.stop();
            }
            super.tearDown();
        }
    }
}
