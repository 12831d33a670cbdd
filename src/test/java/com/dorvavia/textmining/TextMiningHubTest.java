/*
 * Runs a taxonomy through a real hub and the text-mining web application from stubs/textmining.
 * The test starts a hub, logs in a client and imports a small taxonomy. It then serves the
 * text-mining application in a Jetty of its own, keeping its entities in a file under the
 * temporary directory. A TaxonomyProvider is built over the CM server and a TextMiningClient. The
 * test checks how the taxonomy is read, and that a text gets no hits until an entity is added to
 * the tag dimension and exactly one hit after.
 */
package com.dorvavia.textmining;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Hit;
import com.dorvavia.metadata.Taxonomy;
import com.dorvavia.metadata.taxonomy.TaxonomyProvider;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A taxonomy read from content (a categorization department listing a tag dimension) gets a new entity,
 * which TextMiningClient adds to the text-mining service (its stand-in's web application, as start.sh serves it);
 * the service then annotates a text with it, mapped back to the taxonomy's dimension.
 */
public class TextMiningHubTest extends TestBase
{
    /**
     * Three input templates, the tag dimension's with a changePropagation checkbox subtemplate,
     * then the Tag department with changePropagation set to true, and the News department listing
     * the Tag department as its only dimension.
     */
    private static final String TAXONOMY = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
        + template("t5.IT.Checkbox", "com.dorvavia.cm.app.policy.CheckboxPolicy", "")
        + template("t5.IT.Taxonomy", "com.dorvavia.cm.app.search.categorization.CategorizationDepartmentPolicy", "")
        + template("t5.IT.TagDimension", "com.dorvavia.cm.app.search.categorization.dimension.TagCategoryPolicy",
            "<contentlist group=\"dorvavia.InputTemplate.Subtemplates\"><entry withMetadata=\"true\"><metadata><contentid>"
            + "<externalid>t5.IT.TagDimension.changePropagation</externalid></contentid><referredContent><contentid>"
            + "<major>InputTemplate</major><externalid>t5.IT.Checkbox</externalid></contentid></referredContent></metadata>"
            + "<component group=\"dorvavia.Content\" name=\"name\">changePropagation</component></entry></contentlist>")
        + "<content><metadata><contentid><major>Department</major><externalid>t5.dimension.Tag</externalid></contentid>"
        + "<input-template><externalid>t5.IT.TagDimension</externalid></input-template></metadata>"
        + "<component group=\"dorvavia.Content\" name=\"name\">Tag</component>"
        + "<component group=\"changePropagation\" name=\"value\">true</component></content>"
        + "<content><metadata><contentid><major>Department</major><externalid>t5.Taxonomy</externalid></contentid>"
        + "<input-template><externalid>t5.IT.Taxonomy</externalid></input-template></metadata>"
        + "<component group=\"dorvavia.Content\" name=\"name\">News</component><contentlist><entry><metadata>"
        + "<referredContent><contentid><externalid>t5.dimension.Tag</externalid></contentid></referredContent></metadata>"
        + "</entry></contentlist></content></batch>";

    /**
     * Held in fields so that tearDown can stop whatever the test managed to start, even after a
     * failed assertion.
     */
    private HubServer hub;
    private StandardApplication client;
    private Server textMining;

    public void testEntityAddedToTaxonomyDimensionAnnotatesText() throws Exception
    {
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        client = new StandardApplication("srch5-test");
        PolicyCMServer cmServer = HubServer.login(hub.connect(client));
        new DispatchingDocumentImporter(cmServer).importXML(new ByteArrayInputStream(TAXONOMY.getBytes("UTF-8")));

        WebAppContext stub = new WebAppContext(new File(System.getProperty("basedir", "."), "stubs/textmining").getPath(),
            "/textmining");
        // The override sets textmining.dataFile to a file in the temporary directory, so added
        // entities don't outlive the test and are removed with that directory.
        stub.addOverrideDescriptor(writeFile(new File(getTempDir(), "override-web.xml"), "<web-app><context-param><param-name>"
            + "textmining.dataFile</param-name><param-value>" + new File(getTempDir(), "entities.properties").getPath()
            + "</param-value></context-param></web-app>").getPath());
        textMining = new Server(0);
        textMining.setHandler(stub);
        textMining.start();
        // The base URL is built from the port Jetty picked, since the server was created with port
        // 0.
        TextMiningClient textMiningClient = new TextMiningClientFactory().create("http://localhost:"
            + ((ServerConnector) textMining.getConnectors()[0]).getLocalPort() + "/textmining");

        TaxonomyProvider taxonomies = new TaxonomyProvider(cmServer, textMiningClient);
        Taxonomy taxonomy = taxonomies.getTaxonomy("t5.Taxonomy");
        assertEquals("News", taxonomy.getName());
        Dimension tag = taxonomy.getDimensions().get(0);
        assertEquals("t5.dimension.Tag", tag.getId());
        assertEquals("Tag", tag.getName());
        // The tag dimension comes from the TagCategoryPolicy template and is expected not to be
        // enumerable.
        assertFalse(tag.isEnumerable());

        // Before any entity is added, the service must find nothing, so the later hit can only
        // come from addEntity.
        assertTrue(taxonomies.annotate("t5.Taxonomy", "The harbour opened on Monday.").getHits().isEmpty());
        taxonomies.addEntity("t5.Taxonomy", "t5.dimension.Tag", new Entity("Harbour"));
        Annotation annotation = taxonomies.annotate("t5.Taxonomy", "The harbour opened on Monday.");
        assertEquals(1, annotation.getHits().size());
        Hit hit = annotation.getHits().get(0);
        assertEquals("t5.dimension.Tag", hit.getDimension().getId());
        assertEquals("Harbour", hit.getDimension().getEntities().get(0).getName());
        // The hit starts at offset 4, since "The " takes characters 0 to 3 and "harbour" begins at
        // 4; the entity "Harbour" was matched against the lowercase word.
        assertEquals(4, hit.getOccurrences().get(0).getBegin());
    }

    /**
     * Stops the text-mining server, the client application and then the hub, each only if it was
     * created, before the base class deletes the temporary directory they use.
     */
    @Override
    protected void tearDown() throws Exception
    {
        if (textMining != null) {
            textMining.stop();
        }
        if (client != null) {
            client.destroy();
        }
        if (hub != null) {
            hub.stop();
        }
        super.tearDown();
    }

    /**
     * Builds one InputTemplate content with the given external id and policy class, with more
     * appended as raw XML before the content's end tag.
     */
    private static String template(String externalId, String policy, String more)
    {
        return "<content><metadata><contentid><major>InputTemplate</major><externalid>" + externalId + "</externalid>"
            + "</contentid></metadata><component group=\"dorvavia.InputTemplate\" name=\"policy\">" + policy
            + "</component>" + more + "</content>";
    }
}
