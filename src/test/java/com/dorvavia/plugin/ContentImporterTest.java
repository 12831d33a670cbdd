/*
 * Runs ContentImporter against a hub started for each test. Each import builds a content jar on
 * disk, makes an importer as sysadmin, sets the caller, imports the jar and closes the importer.
 * text() then reads the document's text component back through a hub client. All three jars share
 * one import id and one document checksum, so with skipping allowed the second import leaves the
 * first text in place, and with skipping refused the third import overwrites it. The failure test
 * covers connection properties that can't be read and a user that can't be looked up.
 */
package com.dorvavia.plugin;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * ContentImporter imports a plugin's content jar into the content hub, skipping documents it has
 * imported before when asked to; then its failures.
 */
public class ContentImporterTest extends TestBase
{
    /**
     * Started in setUp and stopped in tearDown; importers connect through its connection
     * properties URL, and text() reads through it.
     */
    private HubServer hub;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Built over the test's temp dir, then started before any importer connects.
        hub = new HubServer(getTempDir());
        hub.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Stopped before super.tearDown, so the hub is down before the base class runs its own
        // cleanup.
        hub.stop();
        super.tearDown();
    }

    public void testImportPluginJarThenSkipImported() throws Exception
    {
        // First import: there is no history yet, so the document is written even though skipping
        // is allowed.
        importJar(jar("first", "plugin1.jar"), true);
        assertEquals("first", text());

        // the document's checksum is in the import history: skipped
        importJar(jar("second", "plugin2.jar"), true);
        // Still the first text: the 'second' in plugin2.jar was not written.
        assertEquals("first", text());

        // With allowSkip false, the same checksum no longer stops the import, so 'third' replaces
        // the text.
        importJar(jar("third", "plugin3.jar"), false);
        assertEquals("third", text());
    }

    public void testFailures() throws Exception
    {
        try {
            // This URL on the hub's port gives no readable properties, so the constructor itself
            // throws, before any caller is set.
            new ContentImporter("plugin-test", new URL("http://localhost:" + hub.getPort() + "/none.properties"),
                "sysadmin", "sysadmin", true);
            fail();
        } catch (MojoExecutionException e) {
            assertEquals("Unable to read connection properties.", e.getMessage());
        }
        // Constructing with an unknown user succeeds, because the user is only looked up in
        // setCaller, which is where the failure shows.
        ContentImporter importer = new ContentImporter("plugin-test", hub.getConnectionPropertiesUrl(), "nobody",
            "x", true);
        try {
            importer.setCaller();
            fail();
        } catch (MojoExecutionException e) {
            // startsWith, since the message goes on past the user name.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to look up user 'nobody'"));
        }
    }

    private void importJar(File jar, boolean allowSkip) throws Exception
    {
        // Same import id and credentials every time; only allowSkip varies between calls.
        ContentImporter importer = new ContentImporter("plugin-test", hub.getConnectionPropertiesUrl(), "sysadmin",
            "sysadmin", allowSkip);
        try {
            importer.setCaller();
            // setCaller must run before importContent; the finally block closes the importer even
            // when the import throws.
            importer.importContent(new JarFile(jar));
        } finally {
            importer.close();
        }
    }

    /** A plugin's content jar: one listed document with its checksum (found again by the scan of other xml), and
     * an import history. */
    private File jar(String text, String name) throws Exception
    {
        // Written into the temp dir under the given name, so each call makes a separate jar file.
        File jar = new File(getTempDir(), name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // All jars share this import id, so the second and third imports see the history that the
        // first one left.
        manifest.getMainAttributes().putValue("Document-ImportId", "plugin.test.imported");
        // Document-0 names the jar entry to import; its md5 attribute follows.
        manifest.getMainAttributes().putValue("Document-0", "content.xml");
        // the same checksum in every jar: the document counts as unchanged
        manifest.getMainAttributes().putValue("Document-0-md5", "d41d8cd98f00b204e9800998ecf8427e");
        // JarOutputStream writes the manifest first, ahead of content.xml.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new JarEntry("content.xml"));
        // A one-content batch with external id plugin.test; text() reads back its plugin/text
        // component.
        out.write(("<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata><contentid>"
            + "<major>1</major><externalid>plugin.test</externalid></contentid></metadata>"
            + "<component group=\"plugin\" name=\"text\">" + text + "</component></content></batch>").getBytes("UTF-8"));
        out.close();
        return jar;
    }

    private String text() throws Exception
    {
        // Looks the content up by external id, so it finds whatever version the last import left.
        return hub.withClient(cmServer -> cmServer.getContent(new ExternalContentId("plugin.test")).getComponent("plugin", "text"));
    }
}
