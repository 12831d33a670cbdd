package com.dorvavia.metrics.impl.presentation;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.net.URL;

/**
 * MET-1: the dorvavia web application times its requests (MetricsFilter) and shows them on its metrics page.
 */
public class MetricsPageWebTest extends TestBase
{
    public void testRequestsTimedAndShown() throws Exception
    {
        HubServer hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        DorvaviaWebApp webApp = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        try {
            String base = webApp.start(hub, "");
            readFully(new URL(base + "/login.html").openStream());
            String list = readFully(new URL(base + "/metrics").openStream());
            assertTrue(list, list.contains("dorvavia, delta"));
            String text = readFully(new URL(base + "/metrics?name=dorvavia&op=delta&res=hour&fmt=text").openStream());
            assertTrue(text, text.matches("(?s).*>requests</a> [1-9]\\d* .*"));
        } finally {
            webApp.stop();
            hub.stop();
        }
    }
}
