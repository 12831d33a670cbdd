/*
 * Drives a department's edit form in the admin GUI through a file upload, a save, a delete and a
 * second save, checking the file list after each step, and then checks the markup of the delete
 * button in a second test.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * A file uploaded to a department in its form is listed and saved with it; selected and deleted, it
 * is gone from the saved version.
 */
public class FileManagerWebTest extends AdminGuiTestBase
{
    public void testUploadListDelete() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("edit", security);
        // The upload goes as a multipart request, so the edit page must switch its form to that
        // encoding first.
        assertTrue(page, page.contains("useMultipartFormDataSubmit();"));

        // The upload button's script sets a hidden field to "Upload" before sending; its name is
        // read from that script so the upload can press it.
        String upload = GuiPages.find(page, "mainform\\.([A-Za-z0-9_]+)\\.value=(?:&quot;|\")Upload");
        page = work.upload(page, GuiPages.find(page, "<input type='file' name='([^']*)'"), "hello.txt",
            "hello file".getBytes("UTF-8"), upload, "Upload");
        assertTrue(page, page.contains("<option value=\"hello.txt\">hello.txt</option>"));
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("<option value=\"hello.txt\">hello.txt</option>"));

        page = _gui.sendAction(_frames.get("work"), page, "edit", security);
        String list = GuiPages.find(page, "<select name='([^']*)' size='10'");
        // Delete file acts on the name chosen in the file list, so the list's select is sent with
        // "hello.txt".
        page = work.press(page, "Delete file", 0, list, "hello.txt");
        assertFalse(page, page.contains(">hello.txt<"));
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("The content was saved") && !page.contains(">hello.txt<"));
    }

    public void testDeleteFileButtonAsksInOneWellFormedOnclick() throws Exception
    {
        openGui();
        String page = workAction("edit", department("Security root"));
        String button = GuiPages.find(page, "(<button [^>]*value=\"Delete[ +]file\"[^>]*>)");
        // The whole confirm and sendForm must sit in one single-quoted onclick with double quotes
        // inside, returning false when the confirm is refused.
        assertTrue(button, button.matches("<button (?: +[a-z]+='[^']*')* onclick='javascript: if \\((?:[^'\"]* && )?confirm\\(\"[^\"']*\"\\)\\) \\{"
            + " document\\.mainform\\.[A-Za-z0-9_]+\\.value=\"Delete[ +]file\"; sendForm\\(\\);\\}else \\{return false;\\}'>"));
    }
}
