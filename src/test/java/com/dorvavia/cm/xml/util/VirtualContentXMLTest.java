/*
 * Builds virtual contents, turns them into import XML with StandAloneXMLGenerator, and imports
 * that XML into a hub started inside the first test through DispatchingDocumentImporter, checking
 * components, references, files and the table of contents. The second test only inspects the
 * generated XML for what is written or left out. The third builds version 8 article and publish
 * data with V8XMLGenerator, compares the normalized XML, and expects a content without a major to
 * be rejected.
 */
package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.cm.xml.util.version8.V8XMLGenerator;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.virtual.Base64FileInfo;
import com.dorvavia.virtual.UrlFileInfo;
import com.dorvavia.virtual.VContent;
import com.dorvavia.virtual.VContentId;
import com.dorvavia.virtual.VContentRef;
import com.dorvavia.virtual.VExternalContentId;
import com.dorvavia.virtual.VToc;
import com.dorvavia.virtual.VTocEntry;
import com.dorvavia.virtual.version8.Minor;
import com.dorvavia.virtual.version8.V8Article;
import com.dorvavia.virtual.version8.V8PublishData;

import java.io.ByteArrayOutputStream;

/**
 * A virtual content tree turned into import XML by StandAloneXMLGenerator and imported into the
 * content hub; then the rules of the generated XML, and the version 8 format of V8XMLGenerator.
 */
public class VirtualContentXMLTest extends TestBase
{
    public void testVirtualTreeImportedIntoHub() throws Exception
    {
        // The third argument is the external id the imported contents are later looked up by.
        VExternalContentId parentId = new VExternalContentId("1", 1, "tool2.parent");
        VExternalContentId childId = new VExternalContentId("1", 1, "tool2.child");

        VContent child = new VContent();
        child.setContentId(childId);
        child.addComponent("text", "body", "Hello");
        // The file is given as base64 text; the export below must give back "Hello".
        child.addFile(new Base64FileInfo("hello.txt", "SGVsbG8="));

        VContent parent = new VContent();
        parent.setContentId(parentId);
        parent.add(new VContentRef("links", "first", childId));
        VToc toc = new VToc();
        toc.setGroup("articles");
        VTocEntry entry = new VTocEntry();
        entry.setReferredContentId(childId);
        toc.addTocEntry(entry);
        parent.setToc(toc);

        // No credentials are passed; the hub client imports as whoever withClient provides.
        StandAloneXMLGenerator generator = new StandAloneXMLGenerator(null, null);
        generator.addVirtualContent(child);
        generator.addVirtualContent(parent);
        String xml = generator.getDocumentAsString("UTF-8");

        HubServer hub = new HubServer(getTempDir());
        hub.start();
        // The hub is stopped in finally even when an assertion inside the client callback fails.
        try {
            hub.withClient(cmServer -> {
                new DispatchingDocumentImporter(cmServer).importXML(xml);

                ContentRead imported = cmServer.getContent(new ExternalContentId("tool2.child"));
                assertEquals("Hello", imported.getComponent("text", "body"));
                ContentRead read = cmServer.getContent(new ExternalContentId("tool2.parent"));
                // The links/first reference must resolve to the child's real content id.
                assertEquals(imported.getContentId().getContentId(), read.getContentReference("links", "first"));
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                imported.exportFile("hello.txt", file);
                assertEquals("Hello", file.toString("UTF-8"));
                // The toc's group, "articles", becomes the name of the imported content list.
                assertEquals(imported.getContentId().getContentId(),
                    read.getContentList("articles").getEntry(0).getReferredContentId().getContentId());
                return null;
            });
        } finally {
            hub.stop();
        }
    }

    public void testGeneratedXmlRules() throws Exception
    {
        VContent content = new VContent();
        // Identified by major and minor: Article and 42.
        content.setContentId(new VContentId("Article", 1, 42));
        content.setInputTemplateId(new VExternalContentId("InputTemplate", 14, "t.Article"));
        // A component and a reference with null values, both named "dropped", so the check below
        // shows that neither is written.
        content.addComponent("g", "dropped", null);
        content.add(new VContentRef("g", "dropped", null));
        content.addFile(new UrlFileInfo("a.gif", "http://localhost/a.gif"));

        // The password is a single blank, and the username must not appear, so a blank password
        // counts as not given here.
        StandAloneXMLGenerator generator = new StandAloneXMLGenerator("sysadmin", " ");
        generator.addVirtualContent(content);
        String xml = generator.getDocumentAsString("UTF-8");

        // credentials only when both are given; ids by major and minor or by external id; null values left out
        assertFalse(xml, xml.contains("username"));
        assertTrue(xml, xml.contains("<major>Article</major>"));
        assertTrue(xml, xml.contains("<minor>42</minor>"));
        assertTrue(xml, xml.contains("<input-template>"));
        assertTrue(xml, xml.contains("<externalid>t.Article</externalid>"));
        assertFalse(xml, xml.contains("dropped"));
        // A URL file is written with encoding="URL" and the URL as its text.
        assertTrue(xml, xml.contains("<file encoding=\"URL\" name=\"a.gif\">http://localhost/a.gif</file>"));
        // No toc was set, so no toc element may appear.
        assertFalse(xml, xml.contains("<toc"));
    }

    public void testVersion8ImportAndPublish() throws Exception
    {
        V8XMLGenerator generator = new V8XMLGenerator("sysadmin", "sysadmin");
        V8Article article = new V8Article();
        article.setMajor("article");
        article.setId(new Minor("42"));
        article.addComponent("title", "contentdata", "Hello", null);
        generator.addData(article);
        V8PublishData publish = new V8PublishData();
        // Parent 7 becomes department 7, whose toc receives the published article.
        publish.setParentId(new Minor("7"));
        publish.setId(new Minor("42"));
        publish.setMajor("article");
        generator.addData(publish);
        // Removing whitespace between tags makes the checks independent of how the generator
        // indents.
        String xml = generator.getDocumentAsString("UTF-8").replaceAll(">\\s+<", "><");

        assertTrue(xml, xml.contains("<authentication password=\"sysadmin\" username=\"sysadmin\"/><import>"
            + "<content major=\"article\" minor=\"42\"><componentlist>"
            + "<component componentgroup=\"contentdata\" componentname=\"title\">Hello</component>"));
        // publishing goes into the parent department's toc; only-if-necessary defaults to false
        assertTrue(xml, xml.contains("<publish ignoreWorkflow=\"true\"><content major=\"department\" minor=\"7\">"
            + "<toclist><entry major=\"article\" minor=\"42\"/></toclist>"));

        V8Article noMajor = new V8Article();
        noMajor.setMajor(null);
        noMajor.setId(new Minor("43"));
        try {
            // A null major must make addData throw IllegalArgumentException; reaching fail() means
            // it did not.
            generator.addData(noMajor);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Major can't be null.", e.getMessage());
        }
    }
}
