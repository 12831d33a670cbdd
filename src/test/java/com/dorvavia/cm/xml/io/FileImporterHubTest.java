/*
 * Runs the FileImporter main in its own JVM against a hub started for each test, then reads the
 * results back through a PolicyCMServer logged in as sysadmin. setUp connects an application and
 * sets the caller; tearDown destroys that application before stopping the hub. importFiles builds
 * the importer's command line and keeps the JavaMain in a field, so each test calls it before
 * reading exitValue. The first test imports a batch file and a jar, exports the imported tree for
 * update and as a template, and imports both exports again. The other tests cover file paths
 * resolved per batch, characters beyond the basic plane, and a parse error.
 */
package com.dorvavia.cm.xml.io;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.export.tree.TemplateTreeExporter;
import com.dorvavia.cm.xml.util.export.tree.UpdateTreeExporter;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.UserServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * FileImporter (run as its main) imports a batch file (with meta data components) and a jar
 * into the hub by a connection properties URL; the tree is exported for update and as template, and the exports are imported again.
 */
public class FileImporterHubTest extends TestBase
{
    private static final String NS = "http://www.dorvavia.com/dorvavia/cm/xmlio";
    /**
     * Defines the input template cm2.Template with ContentPolicy as its policy; every batch
     * written below puts it before the content whose metadata names it.
     */
    private static final String TEMPLATE = "<content><metadata><contentid><major>InputTemplate</major><externalid>cm2.Template"
        + "</externalid></contentid></metadata><component group=\"dorvavia.InputTemplate\" name=\"policy\">"
        + "com.dorvavia.cm.policy.ContentPolicy</component></content>";
    /**
     * The first %s is the external id, the second the test/text component, and the third extra XML
     * inside the content element (a content list, a file element or ""); for example,
     * format(CONTENT, "cm2.jar", "from jar", "") gives article cm2.jar whose text is "from jar".
     * The meta/note metadata component is checked through the policy after import.
     */
    private static final String CONTENT = "<content><metadata><contentid><major>Article</major><externalid>%s</externalid>"
        + "</contentid><input-template><externalid>cm2.Template</externalid></input-template>"
        + "<component group=\"meta\" name=\"note\">kept</component></metadata>"
        + "<component group=\"test\" name=\"text\">%s</component>%s</content>";

    private HubServer hub;
    private StandardApplication application;
    private PolicyCMServer cmServer;
    private UserServer userServer;
    /**
     * Set by importFiles and null before its first call; tests read exitValue from it right after
     * importing.
     */
    private JavaMain importer;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(getTempDir());
        hub.start();
        application = new StandardApplication("cm-test");
        CmClient client = hub.connect(application);
        cmServer = client.getPolicyCMServer();
        userServer = client.getUserServer();
        // Later getContent and getPolicy calls run as this logged-in user.
        cmServer.setCurrentCaller(userServer.loginAndMerge("sysadmin", "sysadmin", null));
    }

    @Override
    protected void tearDown() throws Exception
    {
        application.destroy();
        hub.stop();
        super.tearDown();
    }

    public void testImportFileAndJarExportAndImportAgain() throws Exception
    {
        // the parent's list refers to the child, which the same batch imports first
        File xml = writeFile(new File(getTempDir(), "batch.xml"), "<batch xmlns=\"" + NS + "\">" + TEMPLATE + String.format(CONTENT, "cm2.child", "child", "")
            + String.format(CONTENT, "cm2.parent", "parent", "<contentlist><entry><metadata><referred-content><contentid>"
                + "<externalid>cm2.child</externalid></contentid></referred-content></metadata></entry></contentlist>")
            + "</batch>");
        // The jar holds a single content.xml entry with its own batch, named in the manifest by
        // jar().
        File jar = jar("content.jar", "<batch xmlns=\"" + NS + "\">" + String.format(CONTENT, "cm2.jar", "from jar", "") + "</batch>");
        // The importer's output is the assertion message, so a failed import shows what it
        // printed; exit value 0 means both files were imported.
        assertEquals(importFiles(xml, jar), 0, importer.exitValue());

        ContentRead parent = cmServer.getContent(new ExternalContentId("cm2.parent"));
        assertEquals("parent", parent.getComponent("test", "text"));
        // The cast works because cm2.Template names ContentPolicy as the policy class.
        assertEquals("kept", ((ContentPolicy) cmServer.getPolicy(parent.getContentId())).getMetaDataComponent("meta", "note"));
        assertEquals("from jar", cmServer.getContent(new ExternalContentId("cm2.jar")).getComponent("test", "text"));
        // The parent's first list entry must point at the same content id the child got, so the
        // external-id reference was resolved within the batch.
        assertEquals(cmServer.getContent(new ExternalContentId("cm2.child")).getContentId().getContentId(),
            parent.getContentList().getEntry(0).getReferredContentId().getContentId());

        File update = new File(getTempDir(), "update.xml");
        // Besides update.xml, a file with ".exported" appended to the path is written; it must
        // mention cm2.child followed by a space, so the child is exported with its parent.
        ExportForUpdate.exportTree(new UpdateTreeExporter(cmServer, userServer), cmServer, userServer, parent, update.getPath());
        assertTrue(readFully(new FileInputStream(new File(update.getPath() + ".exported"))).contains("cm2.child "));
        File template = new File(getTempDir(), "template.xml");
        // Prefix "copy." is put before each exported external id, so cm2.child becomes
        // copy.cm2.child in the template.
        ExportAsTemplate.exportTree(new TemplateTreeExporter("copy."), cmServer, userServer, parent, template.getPath());
        assertTrue(readFully(new FileInputStream(template)).contains("copy.cm2.child"));

        // Importing the template creates the copies; the copied parent's list must refer to
        // copy.cm2.child rather than the original child.
        assertEquals(importFiles(update, template), 0, importer.exitValue());
        ContentRead copy = cmServer.getContent(new ExternalContentId("copy.cm2.parent"));
        assertEquals("parent", copy.getComponent("test", "text"));
        assertEquals(cmServer.getContent(new ExternalContentId("copy.cm2.child")).getContentId().getContentId(),
            copy.getContentList().getEntry(0).getReferredContentId().getContentId());
    }

    public void testEachFileReadsItsFilesFromItsOwnDirectory() throws Exception
    {
        // Both batches name the same relative file, note.txt, but each directory's note.txt holds
        // different text ("note 0" or "note 1").
        File[] xml = new File[2];
        for (int i = 0; i < 2; i++) {
            File dir = new File(getTempDir(), "dir" + i);
            dir.mkdirs();
            writeFile(new File(dir, "note.txt"), "note " + i);
            xml[i] = writeFile(new File(dir, "batch.xml"), "<batch xmlns=\"" + NS + "\">" + TEMPLATE
                + String.format(CONTENT, "cm2.note" + i, "note", "<file name=\"note.txt\">note.txt</file>") + "</batch>");
        }
        // Each content must get the note from its own batch's directory, so a relative file name
        // resolves against the directory of the batch that names it.
        assertEquals(importFiles(xml), 0, importer.exitValue());

        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream note = new ByteArrayOutputStream();
            cmServer.getContent(new ExternalContentId("cm2.note" + i)).exportFile("note.txt", note);
            assertEquals("note " + i, note.toString("UTF-8"));
        }
    }

    public void testExportKeepsCharactersBeyondTheBasicPlane() throws Exception
    {
        // The surrogate pair is the single code point U+1F600, decimal 128512, which is outside
        // the basic plane.
        File xml = writeFile(new File(getTempDir(), "batch.xml"), "<batch xmlns=\"" + NS + "\">" + TEMPLATE
            + String.format(CONTENT, "cm2.smile", "smile \uD83D\uDE00", "") + "</batch>");
        assertEquals(importFiles(xml), 0, importer.exitValue());

        File update = new File(getTempDir(), "update.xml");
        ExportForUpdate.exportTree(new UpdateTreeExporter(cmServer, userServer), cmServer, userServer,
            cmServer.getContent(new ExternalContentId("cm2.smile")), update.getPath());
        // Only update.xml itself is read here, not the ".exported" list.
        String exported = readFully(new FileInputStream(update));
        // the serializer writes the emoji as a character reference
        assertTrue(exported, exported.contains("smile &#128512;"));
    }

    public void testMalformedFileFailsNamingItsLine() throws Exception
    {
        File bad = writeFile(new File(getTempDir(), "bad.xml"), "<batch xmlns=\"" + NS + "\">\n<content>\n</batch>\n");
        String out = importFiles(bad);
        assertTrue(out, out.contains("lineNumber: 3"));
        assertEquals(1, importer.exitValue());
    }

    private String importFiles(File... files) throws Exception
    {
        // Argument layout: [0] the hub's connection properties URL, [1] user name, [2] password,
        // [3..] one path per file, in the order given.
        String[] args = new String[3 + files.length];
        args[0] = hub.getConnectionPropertiesUrl().toString();
        args[1] = "sysadmin";
        args[2] = "sysadmin";
        for (int i = 0; i < files.length; i++) {
            args[3 + i] = files[i].getPath();
        }
        // The JVM gets no extra options; run returns the process output, which the callers use as
        // an assertion message.
        importer = new JavaMain(getTempDir(), FileImporter.class.getName(), new String[0], args);
        return importer.run("");
    }

    private File jar(String name, String document) throws Exception
    {
        File jar = new File(getTempDir(), name);
        Manifest manifest = new Manifest();
        // The main attributes carry a manifest version alongside the custom attribute.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Document-0 names content.xml, the entry written just below.
        manifest.getMainAttributes().putValue("Document-0", "content.xml");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new JarEntry("content.xml"));
        out.write(document.getBytes("UTF-8"));
        // Closing finishes the jar before the importer reads it.
        out.close();
        return jar;
    }
}
