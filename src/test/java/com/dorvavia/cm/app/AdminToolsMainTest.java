/*
 * Runs the command-line mains TemplateXMLValidator and InsertParentUpdater as separate Java
 * processes against a hub started with an admin GUI. setUp copies three PEAR properties resources
 * into a temp "pear" directory and rewrites their connection URL to the test hub's. main builds
 * each process's arguments: the path of HubClient.properties, the sysadmin user and password, then
 * any files. The tests check each process's exit value and printed output.
 */
package com.dorvavia.cm.app;

import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.app.model.impl.InsertParentUpdater;
import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * TemplateXMLValidator main imports a template-definition file into the hub, and reports an invalid
 * one with its error. InsertParentUpdater main sets the insertParentId of the content under the root
 * department. Both boot the PEAR hub client (pear/HubClient.properties, here pointed at the test's hub).
 */
public class AdminToolsMainTest extends TestBase
{
    private AdminGui _gui;
    private String _config;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _gui = new AdminGui(getTempDir());
        _gui.start();
        File pear = new File(getTempDir(), "pear");
        pear.mkdirs();
        // In each of the three files, the fixed local connection-properties URL is replaced with
        // the URL of this test's hub.
        for (String name : new String[] { "HubClient", "HubCmClient", "HubConnectionProperties" }) {
            writeFile(new File(pear, name + ".properties"), readResource("pear/" + name + ".properties")
                .replace("http://localhost:8040/connection.properties", _gui.getHub().getConnectionPropertiesUrl().toString()));
        }
        // An absolute path lets the launched process find the file whatever its working directory
        // is.
        _config = new File(pear, "HubClient.properties").getAbsolutePath();
    }

    @Override
    protected void tearDown() throws Exception
    {
        _gui.stop();
        super.tearDown();
    }

    public void testTemplateDefinitionsAreImportedOrReported() throws Exception
    {
        File news = new File(getTempDir(), "news.xml");
        writeFile(news, "<template-definition version='1.0' xmlns='http://www.dorvavia.com/dorvavia/cm/app/xml'>"
            + "<input-template name='example.NewsArticle' label='News'>"
            + "<policy>com.dorvavia.cm.policy.ContentPolicy</policy>"
            + "<viewer>com.dorvavia.cm.app.widget.OComplexFieldTopPolicyWidget</viewer>"
            + "<field name='headline' input-template='p.IT.TextField' label='Headline' required='true'/>"
            + "</input-template></template-definition>");
        JavaMain validator = main(TemplateXMLValidator.class, news.getPath());
        String out = validator.run("");
        // The process output is passed as the assertion message, so a failure shows what the main
        // printed.
        assertEquals(out, 0, validator.exitValue());
        // The imported input template is looked up by its external id over a separate HTTP client
        // to the hub. A non-null id shows the import reached the hub.
        assertNotNull(new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("example.NewsArticle", null));

        File bad = new File(getTempDir(), "bad.xml");
        // The field's input template, example.NoSuchTemplate, is not defined anywhere, so
        // validation should fail.
        writeFile(bad, "<template-definition version='1.0' xmlns='http://www.dorvavia.com/dorvavia/cm/app/xml'>"
            + "<input-template name='example.Broken'><policy>com.dorvavia.cm.policy.ContentPolicy</policy>"
            + "<field name='headline' input-template='example.NoSuchTemplate'/></input-template></template-definition>");
        validator = main(TemplateXMLValidator.class, bad.getPath());
        out = validator.run("");
        // Exit value 1 marks the rejected file, and the output names the template that does not
        // exist.
        assertEquals(out, 1, validator.exitValue());
        assertTrue(out, out.contains("example.NoSuchTemplate) does not exist"));
    }

    public void testACommentInContentXmlIsImported() throws Exception
    {
        File noted = new File(getTempDir(), "noted.xml");
        // The XML comment sits inside the component's text. Import must still succeed, as the exit
        // value 0 below checks.
        writeFile(noted, "<template-definition version='1.0' xmlns='http://www.dorvavia.com/dorvavia/cm/app/xml'>"
            + "<input-template name='example.Noted'><policy>com.dorvavia.cm.policy.ContentPolicy</policy>"
            + "<content-xml><component group='example' name='note'><!-- shown in the editor -->kept</component>"
            + "</content-xml></input-template></template-definition>");
        JavaMain validator = main(TemplateXMLValidator.class, noted.getPath());
        String out = validator.run("");
        assertEquals(out, 0, validator.exitValue());
    }

    public void testInsertParentIdsAreSetFromTheRootDepartmentsLists() throws Exception
    {
        String out = main(InsertParentUpdater.class).run("");
        // The first run finds insertParentId missing on the System content and sets it.
        assertTrue(out, out.contains("'insertParentId' missing for 2.1.UNDEFINED 'System', setting 'insertParentId'"));
        out = main(InsertParentUpdater.class).run("");
        // The second run finds nothing missing, which shows the first run's values were stored. It
        // still reports content that appears in several lists.
        assertTrue(out, out.contains("Content in several lists:") && !out.contains("'insertParentId' missing"));
    }

    private JavaMain main(Class<?> mainClass, String... files) throws Exception
    {
        // For one file the array has length 4: config path, user, password, then the file.
        String[] args = new String[3 + files.length];
        args[0] = _config;
        args[1] = "sysadmin";
        args[2] = "sysadmin";
        System.arraycopy(files, 0, args, 3, files.length);
        return new JavaMain(getTempDir(), mainClass.getName(), new String[0], args);
    }
}
