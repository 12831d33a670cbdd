package com.dorvavia.model.servlet;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.TestBase;

import java.net.URL;

/**
 * The dorvavia web application browses model types at /modeldescription, over the servlet's fallback
 * domain while no site application has set its own.
 */
public class ModelDescriptionWebTest extends TestBase
{
    public void testBrowseModelTypes() throws Exception
    {
        DorvaviaWebApp webApp = new DorvaviaWebApp(getTempDir());
        try {
            String base = webApp.start("") + "/modeldescription";
            String type = readFully(new URL(base + "?op=type&mt=com.dorvavia.application.PacemakerSettings").openStream());
            assertTrue(type, type.contains("<h3>ModelType com.dorvavia.application.PacemakerSettings</h3>"));
            // the type browsed is now in the domain: the list, filtered by prefix, shows it
            String list = readFully(new URL(base + "?op=list&fmt=text&mt=com.dorvavia.application").openStream());
            assertEquals("com.dorvavia.application.PacemakerSettings", list.trim());
            // the page's script, served from the class path
            String script = readFully(new URL(base + "/resources/js/typelist.js").openStream());
            assertTrue(script, script.contains("listTableUrl"));
        } finally {
            webApp.stop();
        }
    }
}
