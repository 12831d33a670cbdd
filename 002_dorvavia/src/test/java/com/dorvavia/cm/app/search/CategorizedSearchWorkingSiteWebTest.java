package com.dorvavia.cm.app.search;

import com.dorvavia.cli.DorvaviaCommandLineInterfaceClient;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GUI-13: the categorized search offers, after the taxonomy's dimensions, those of the user's working sites: the
 * example site's (its list categoryDimensions) include the tag dimension dimension.Tag, whose field is
 * p.TagCategoryDimensionInput (TagCategoryPolicy). (A class of its own: the hub starts once a test JVM.)
 */
public class CategorizedSearchWorkingSiteWebTest extends TestBase
{
    private AdminGui _gui;

    public void testWorkingSiteTagDimensionHasItsField() throws Exception
    {
        _gui = new AdminGui(getTempDir());
        _gui.start(new Callable<String>() {
            public String call() throws Exception
            {
                // the example site is the administrator's working site, as its user settings save it
                File user = writeFile(new File(getTempDir(), "user.xml"), "<batch xmlns='http://www.dorvavia.com/dorvavia/cm/xmlio'>"
                    + "<content><metadata><contentid><major>UserData</major><externalid>98</externalid></contentid></metadata>"
                    + "<component group='workingSitesProvider/sites' name='count'>1</component><contentref group="
                    + "'workingSitesProvider/sites' name='reference0'><contentid><externalid>site.example</externalid>"
                    + "</contentid></contentref></content></batch>");
                new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(), new String[0], "import", "-c",
                    _gui.getHub().getConnectionPropertiesUrl().toString(), "-u", "sysadmin", "-p", "sysadmin", user.getPath()).run("");
                return "";
            }
        });
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        String path = frames.get("work");
        Matcher form = Pattern.compile("\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>Categorized search<")
            .matcher(_gui.get(frames.get("nav")));
        assertTrue(form.find());
        String page = _gui.sendAction(path, _gui.get(path), "view", form.group(1));
        assertTrue(page, page.contains("Example Site") && page.contains("freeTextCategoryDimension")
            && !page.contains("is not found") && page.contains("new JSTagCategoryAutoComplete()"));
        // the completion's script and stylesheet (orchid OAutoComplete's dependencies)
        assertTrue(_gui.get("/cm/script/dorvavia-search.js").contains("JSTagCategoryAutoComplete.prototype.init"));
        assertTrue(_gui.get("/cm/stylesheets/jquery-ui-1.8.4.custom.css").startsWith("200 "));
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_gui != null) {
                _gui.stop();
            }
        } finally {
            super.tearDown();
        }
    }
}
