package com.dorvavia.cm.app;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In the root department's view the creator creates an article, which opens for
 * editing; saving it with its required title empty is refused with the field's message; with a title, a
 * name and a rich-text body it is saved, and the hub holds that version; an edit that is aborted leaves it.
 * The quick creator creates and opens another.
 */
public class ArticleEditWebTest extends AdminGuiTestBase
{
    public void testCreateEditSaveAndAbortAnArticle() throws Exception
    {
        openGui();
        String work = _frames.get("work");
        String root = contentId("p.RootDepartment");
        String page = workAction("view", root);
        assertTrue(page, page.contains("Security root"));

        // the creator's first category and template are the article's
        Matcher create = Pattern.compile("name=['\"]([a-z]+_[0-9]+)['\"][^>]*><button[^>]*contentcreatorcreatebutton")
            .matcher(page);
        assertTrue(page, create.find());
        page = _gui.submit(work, page, create.group(1), "Create");
        Matcher article = Pattern.compile("setActiveContentId\\('(1\\.[0-9]+)").matcher(page);
        assertTrue(page, article.find() && page.contains("Save and view"));
        // The save action is bound to its key (p.KeyboardShortcuts: Save is Ctrl+S)
        assertTrue(page, page.contains("KeyboardShortcutsController.registerAction('Save', window,")
            && page.contains("Save and view [Ctrl+S]"));
        String body = input(page, "textarea");
        // The rich-text editor that the body's editor loads (npm's ckeditor4, installed by the build) and
        // the configuration that it names
        assertTrue(page.contains("CKEDITOR.replace( '" + body + "', { customConfig : \"dorvavia_config.js\""));
        for (String file : new String[] { "ckeditor.js", "dorvavia_config.js", "skins/moono-lisa/editor.css" }) {
            assertTrue(file, _gui.get("/cm/script/ckeditor/" + file).startsWith("200 "));
        }
        // a field's help popup shows Help.jsp (OHelpPopupWidget: each value URL-encoded twice, the body HTML)
        String help = _gui.get("/cm/Help.jsp?title=Title&heading=Title&body=On%2B%253Cb%253Etitles%253C%252Fb%253E");
        assertTrue(help, help.startsWith("200 ") && help.contains("<h2>Title</h2>") && help.contains("On <b>titles</b>"));

        // the required title is empty
        page = act(work, page, "saveAndView", input(page, "text", 0), "First article", body,
            "<p>Hello <b>world</b></p>", body + "_dirty", "true");
        assertTrue(page, page.contains("Title: A value is required") && page.contains("Save and view"));

        page = act(work, page, "saveAndView", input(page, "text", 1), "The title");
        assertTrue(page, page.contains("The content was saved"));
        ContentRead saved = GuiPages.content(_gui, article.group(1));
        assertEquals("First article", saved.getName());
        assertEquals("The title", saved.getComponent("title", "value"));
        assertEquals("<p>Hello <b>world</b></p>", saved.getComponent("body", "value").trim());

        // an aborted edit leaves the saved version
        page = act(work, page, "edit");
        page = act(work, page, "abortAndClose", input(page, "text", 1), "Not this");
        assertEquals("The title", GuiPages.content(_gui, article.group(1)).getComponent("title", "value"));

        // the preview's edit of the body alone (editContentPart, Actions.getEditPartEventData): a tab of the body's
        // editor, which has no close event of its own
        page = _gui.sendAction(work, page, "editPart", article.group(1), "$widgetPath", "body");
        assertTrue(page, page.contains("CKEDITOR.replace( '" + input(page, "textarea") + "'") && page.contains("Save and close"));
        page = act(work, page, "abortAndClose");

        // the quick creator's article link creates and opens another one
        page = _gui.sendAction(work, page, "view", root);
        Matcher quick = Pattern.compile("name=['\"]([a-z]+_[0-9]+)['\"] value ?=['\"]['\"] ?/?><a id=['\"]\\1['\"][^>]*>(?:<[^>]*>)*Article<")
            .matcher(page);
        assertTrue(page, quick.find());
        page = _gui.submit(work, page, quick.group(1), "x");
        Matcher other = Pattern.compile("setActiveContentId\\('(1\\.[0-9]+)").matcher(page);
        assertTrue(page, other.find() && !other.group(1).equals(article.group(1)) && page.contains("Save and view"));
        // its cancel and close says so in a text, not the text's key
        page = act(work, page, "abortAndClose");
        assertTrue(page, page.contains("The content was closed without saving"));
    }

    /**
     * "Save and insert" puts an article created in a department into that department's list, and the
     * department's view shows it among its children.
     */
    public void testCreatedArticleIsADepartmentsChild() throws Exception
    {
        openGui();
        String work = _frames.get("work");
        String department = contentId("p.SecurityRootDepartment");
        String page = workAction("view", department);
        Matcher create = Pattern.compile("name=['\"]([a-z]+_[0-9]+)['\"][^>]*><button[^>]*contentcreatorcreatebutton")
            .matcher(page);
        assertTrue(page, create.find());
        page = _gui.submit(work, page, create.group(1), "Create");
        assertTrue(page, page.contains("Save and insert"));
        page = act(work, page, "saveAndInsert", input(page, "text", 0), "Child article", input(page, "text", 1), "A title");
        assertTrue(page, page.contains("The content was saved"));
        page = _gui.sendAction(work, page, "view", department);
        assertTrue(page, page.contains("Child article") && !page.contains("No content"));
    }

    /** The name of the page's index-th input of the type. */
    private static String input(String page, String type, int index)
    {
        Matcher m = Pattern.compile("<input type=['\"]" + type + "['\"] name=['\"]([^'\"]+)").matcher(page);
        for (int i = 0; i <= index; i++) {
            assertTrue(page, m.find());
        }
        return m.group(1);
    }

    private static String input(String page, String tag)
    {
        Matcher m = Pattern.compile("<" + tag + " id=['\"][^'\"]+['\"] name=['\"]([^'\"]+)").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /**
     * Posts the page with the event of its action link (actionEventData({$action:..., ...})), as the
     * link's script does, and the given fields.
     */
    private String act(String path, String page, String action, String... nameValues) throws Exception
    {
        Matcher link = Pattern.compile("actionEventData\\(\\{\\$action:(?:&quot;|\"|')" + action + "(?:&quot;|\"|')(.*?)\\}\\)")
            .matcher(page);
        assertTrue(page, link.find());
        java.util.List<String> fields = new java.util.ArrayList<String>(java.util.Arrays.asList(nameValues));
        fields.add("eventDataClass");
        fields.add("com.dorvavia.cm.app.orchid.event.impl.EventDataUtil$ActionEventData");
        fields.add("$action");
        fields.add(action);
        Matcher value = Pattern.compile("\\$([A-Za-z]+):(?:&quot;|\"|')([^&\"']*)").matcher(link.group(1));
        while (value.find()) {
            fields.add("$" + value.group(1));
            fields.add(value.group(2));
        }
        return _gui.submit(path, page, fields.toArray(new String[0]));
    }
}
