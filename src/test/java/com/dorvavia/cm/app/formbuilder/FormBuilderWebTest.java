package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A form created in the admin GUI (the root department's creator, category Forms) and saved names the
 * form builder's output template of mode legacy, p.formbuilder.OT.Form, with which the site's legacy dispatcher
 * renders it (FormWebTest): the form's page template field offers the form template's and sets the first.
 */
public class FormBuilderWebTest extends AdminGuiTestBase
{
    public void testANewFormGetsItsLegacyOutputTemplate() throws Exception
    {
        ContentService contents = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService();
        openGui();
        String work = _frames.get("work");
        String page = createForm(work);
        assertTrue(page, page.contains("Page template on the site"));
        String form = GuiPages.find(page, "setActiveContentId\\('(1\\.[0-9]+)");
        page = _gui.sendAction(work, page, "saveAndView", GuiPages.find(page, "\\$action:\"saveAndView\"[^}]*\\$contentId:\"([0-9.A-Z-]+)\""),
            GuiPages.find(page, "<input type=['\"]text['\"] name=['\"]([^'\"]+)"), "Contact");
        // the inherited error bundle shows in its field (OInheritedContentReferencePolicyWidget), not as raw components
        assertTrue(page, page.contains("The content was saved") && page.contains("Standard error messages"));

        String saved = _gui.get("/export?contentid=" + form + "&username=sysadmin&password=sysadmin");
        assertTrue(saved, saved.matches("(?s).*name=\"outputTemplateId.legacy\">\\s*<contentid>\\s*<major>OutputTemplate</major>\\s*<minor>"
            + contents.translateExternalId("p.formbuilder.OT.Form", null).getMinor() + "</minor>.*"));
    }

    /**
     * A form's parent error bundle can be another form, chosen in the content explorer
     * (OContentSelectPolicyWidget) among the contents of the department that "Save and insert" filed it in.
     */
    public void testAFormTakesTheErrorMessagesOfAnotherFormChosenInTheExplorer() throws Exception
    {
        openGui();
        String work = _frames.get("work");
        String page = createForm(work);
        String contact = GuiPages.find(page, "setActiveContentId\\('(1\\.[0-9]+)");
        page = _gui.sendAction(work, page, "saveAndInsert", GuiPages.find(page, "\\$action:\"saveAndInsert\"[^}]*\\$contentId:\"([0-9.A-Z-]+)\""),
            GuiPages.find(page, "<input type=['\"]text['\"] name=['\"]([^'\"]+)"), "Contact");
        page = createForm(work);
        String list = "/cm/" + GuiPages.find(page, "<iframe[^>]*src=['\"]([^'\"]*ofn=listFrame[^'\"]*)").replace("&amp;", "&");
        String entries = _gui.get(list);
        assertTrue(entries, entries.contains("> Contact</a>"));
        _gui.submit(list, entries, GuiPages.find(entries, "selectEntry\\(document.getElementById\\(\"([^\"]+)\"\\), \"" + contact + "\""), "s" + contact);
        page = _gui.sendAction(work, page, "saveAndView", GuiPages.find(page, "\\$action:\"saveAndView\"[^}]*\\$contentId:\"([0-9.A-Z-]+)\""),
            GuiPages.find(page, "<input type=['\"]text['\"] name=['\"]([^'\"]+)"), "Feedback");
        assertTrue(page, page.contains("The content was saved") && page.matches("(?s).*another form.*Contact.*"));
    }

    /**
     * The edit page of a new form, made by the root department's creator (category Forms, template Form).
     */
    private String createForm(String work) throws Exception
    {
        String page = workAction("view", contentId("p.RootDepartment"));
        page = _gui.submit(work, page, GuiPages.find(page, "<select name=['\"]([a-z0-9_]+)['\"][^>]*contentcreatorcategoryselect"),
            GuiPages.find(page, "<option value=['\"]([^'\"]+)['\"][^>]*>Forms<"));
        return _gui.submit(work, page, GuiPages.find(page, "<select name=['\"]([a-z0-9_]+)['\"][^>]*contentcreatorinputtemplateselect"),
            GuiPages.find(page, "contentcreatorinputtemplateselect['\"]>\\s*<option value=['\"]([^'\"]+)['\"][^>]*>Form<"),
            GuiPages.find(page, "name=['\"]([a-z]+_[0-9]+)['\"][^>]*><button[^>]*contentcreatorcreatebutton"), "Create");
    }
}
