/*
 * Runs the main methods of FilesContentProvider, SystemNames and PlaceManager through JavaMain and
 * checks their printed output. It then calls FilesContentProvider, PlaceManager's renderer and
 * layout lookup and its config parsing, and LocalizationEngine over directory-backed FilesContent,
 * all directly. Every file and directory is created under the test base's temp dir, and write
 * stores file texts as ISO-8859-1.
 */
package com.dorvavia.cm.place;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.FilesContent;
import com.dorvavia.cm.client.impl.FilesContentProvider;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationException;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.place.renderer.StaticPlaceRenderer;
import com.dorvavia.cm.util.SystemNames;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The mains of FilesContentProvider, SystemNames and PlaceManager, then the place renderer
 * configuration and the localization variants over file-based content.
 */
public class CmToolMainsTest extends TestBase
{
    public void testMainsDumpConfigPrintReleaseAndLookUpRenderers() throws Exception
    {
        // A config tree with testapp holding a .properties and a .contentref file plus a
        // sub-directory ojj holding two more; the dump shows properties values as they are and
        // contentref values as ExternalContentIds.
        File root = new File(getTempDir(), "config");
        File testapp = new File(root, "testapp");
        testapp.mkdirs();
        write(new File(testapp, "server.properties"), "port=8080\n");
        write(new File(testapp, "links.contentref"), "home=7.101\n");
        new File(testapp, "ojj").mkdirs();
        write(new File(testapp, "ojj/gui.properties"), "skin=blue\n");
        write(new File(testapp, "ojj/frames.contentref"), "top=2.3\n");

        String out = run(FilesContentProvider.class.getName(), root.getPath());
        assertTrue(out, out.contains("server:port = 8080"));
        assertTrue(out, out.contains("links:home = ExternalContentId(7.101"));
        // The sub-directory's entries follow a "**** testapp/ojj" header, so they are searched
        // only from that index on.
        int ojj = out.indexOf("**** testapp/ojj");
        assertTrue(out, ojj > 0);
        assertTrue(out, out.indexOf("gui:skin = blue", ojj) > 0);
        assertTrue(out, out.indexOf("frames:top = ExternalContentId(2.3", ojj) > 0);

        out = run(SystemNames.class.getName());
        // SystemNames prints nothing but "RELEASE: " and the product version code.
        assertEquals("RELEASE: " + ProductVersion.CODE_STRING, out.trim());

        out = run(PlaceManager.class.getName());
        // With nothing configured, PlaceManager's main prints two nulls; carriage returns are
        // stripped so Windows line endings compare equal too.
        assertEquals("null\nnull", out.trim().replace("\r", ""));

        // A root that was never created makes the dump print the error text.
        assertTrue(run(FilesContentProvider.class.getName(), new File(getTempDir(), "none").getPath())
            .contains("Error accessing content"));
    }

    public void testConfigContentIsNamedByItsExternalIdAndReadOnce() throws Exception
    {
        File root = new File(getTempDir(), "config");
        root.mkdirs();
        // The key "gui.skin" is read back as component group "gui", name "skin".
        write(new File(root, "site.properties"), "gui.skin=red\n");
        FilesContentProvider provider = new FilesContentProvider(root);

        // The file's base name "site" serves as the external id, and assertSame shows that the id
        // computed by getContentId("site") returns the very same instance.
        ContentRead byExternalId = provider.getContent(new ExternalContentId(7, "site"));
        assertEquals("red", byExternalId.getComponent("gui", "skin"));
        assertSame(byExternalId, provider.getContent(FilesContentProvider.getContentId("site")));
        assertFalse(provider.contentExists(new ExternalContentId("missing")));
    }

    public void testRendererPrecedenceAndConfigStrings() throws Exception
    {
        PlaceManager man = new PlaceManager();
        StaticPlaceRenderer any = new StaticPlaceRenderer("any", false, false);
        StaticPlaceRenderer news = new StaticPlaceRenderer("it's news", true, true);
        // All-null arguments register a fallback renderer; the next line registers news for one
        // exact domain, two paths and a mode.
        man.setPlaceRenderer(null, null, null, null, null, any);
        man.setPlaceRenderer("a", "/", "/news", "live", null, news);

        // All four registered values match, so news wins; it was registered with null in the last
        // position, where this lookup passes "u".
        assertSame(news, man.getPlaceRenderer("a", "/", "/news", "live", "u"));
        assertNull("the exact domain hides the ANY domain", man.getPlaceRenderer("a", "/", "/news", "work", null));
        // Domain "b" has no registration of its own, so the fallback answers.
        assertSame(any, man.getPlaceRenderer("b", "/x", "/y", "work", null));

        // A renderer config is a class name followed by its constructor arguments in parentheses;
        // getConstructorArgs gives news's arguments in that form, so the parsed renderer keeps the
        // text with its apostrophe and the frame flag.
        PlaceRenderer parsed = PlaceManager.PlaceRendererConfig.createPlaceRenderer(
            StaticPlaceRenderer.class.getName() + "(" + news.getConstructorArgs() + ")");
        StringWriter text = new StringWriter();
        // The static renderer writes exactly its text, with nothing around it.
        parsed.render("a", "/news", null, null, "live", false, 1, 1, new PrintWriter(text, true));
        assertEquals("it's news", text.toString());
        assertTrue(parsed.wantOwnFrame());

        // Four quoted, comma-separated values; the fourth, 480, is read back as the height for
        // domain "a", path "/", and three values fail to parse.
        PlaceManager.PlaceLayoutConfig layout = new PlaceManager.PlaceLayoutConfig("'a','/','640','480'");
        man.setPlaceLayout(layout);
        assertEquals(480, man.getPlaceLayout("a", "/").getHeight());
        try {
            new PlaceManager.PlaceLayoutConfig("'a','/','640'");
            fail();
        } catch (java.text.ParseException expected) {
        }
        try {
            // A class that is not a PlaceRenderer is rejected with a ClassCastException.
            PlaceManager.PlaceRendererConfig.createPlaceRenderer(String.class.getName() + "()");
            fail();
        } catch (ClassCastException expected) {
        }
    }

    public void testLocalizedInstancesConnectToTheirMain() throws Exception
    {
        File root = new File(getTempDir(), "l10n");
        // Each FilesContent below is backed by its own directory.
        for (String name : new String[] { "article", "article_sv", "other" }) {
            new File(root, name).mkdirs();
        }
        FilesContent main = new FilesContent(new File(root, "article"));
        FilesContent swedish = new FilesContent(new File(root, "article_sv"));
        FilesContent other = new FilesContent(new File(root, "other"));
        final LocalizationType language = LocalizationEngine.getLocalizationType("language");
        LocalizationVariant sv = new LocalizationVariant() {
            public LocalizationType getVariantType() { return language; }
            public String getVariantId() { return "sv"; }
            public String getVariantName() { return "Swedish"; }
        };

        try {
            // Unlike LocalizationUtil, which promotes on first connect, LocalizationEngine needs
            // createMainInstance before a version can be connected.
            LocalizationEngine.connectLocalizedInstance(main, swedish, sv);
            fail("not yet a main instance");
        } catch (LocalizationException expected) {
        }
        LocalizationEngine.createMainInstance(main);
        LocalizationEngine.connectLocalizedInstance(main, swedish, sv);

        // read back from the files, as a new reader sees them
        main = new FilesContent(new File(root, "article"));
        swedish = new FilesContent(new File(root, "article_sv"));
        // Both ends are stored: the main holds the localized id per variant, and the localized
        // instance holds its variant id and its main's id.
        assertEquals(swedish.getContentId().getContentId(), LocalizationEngine.getLocalizedInstanceId(main, sv));
        assertEquals("sv", LocalizationEngine.getLocalizationVariantId(swedish));
        assertEquals(main.getContentId().getContentId(), LocalizationEngine.getMainInstanceId(swedish));
        assertTrue(LocalizationEngine.getLocalizedInstanceIds(main, language).containsKey("sv"));
        try {
            // connectCommonInstance refuses a localized instance as its first argument.
            LocalizationEngine.connectCommonInstance(swedish, other);
            fail("a localized instance is not the main one");
        } catch (LocalizationException expected) {
        }
    }

    private String run(String mainClass, String... args) throws Exception
    {
        // Runs mainClass in the temp dir with no extra JVM arguments and the given program
        // arguments, returning what run gives back, which the tests read as the program's output.
        return new JavaMain(getTempDir(), mainClass, new String[0], args).run("");
    }

    private static void write(File file, String text) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // ISO-8859-1 is the encoding java.util.Properties assumes when loading from a stream;
            // the texts here are plain ASCII either way.
            out.write(text.getBytes("ISO-8859-1"));
        } finally {
            out.close();
        }
    }
}
