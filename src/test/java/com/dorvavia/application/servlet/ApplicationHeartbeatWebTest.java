package com.dorvavia.application.servlet;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.TestBase;

import java.net.URL;
import java.net.URLEncoder;

/**
 * The dorvavia web application (its web.xml) beats without requests: the heartbeat filter's thread
 * triggers the application's heartbeat, and the CM client's cache syncs from the hub's changelist.
 */
public class ApplicationHeartbeatWebTest extends TestBase
{
    public void testApplicationBeatsAndCacheSyncs() throws Exception
    {
        DorvaviaWebApp webApp = new DorvaviaWebApp(getTempDir());
        try {
            String status = webApp.start("") + "/status?rawdata="
                + URLEncoder.encode("com.dorvavia:application=dorvavia,*", "UTF-8");
            Thread.sleep(2500);
            String raw = readFully(new URL(status).openStream());
            String beats = raw.replaceAll("(?s).*,name=HeartbeatMonitor:TimesOfLatestHeartbeats:\\[([^\\]]*)\\].*", "$1");
            assertTrue(raw, beats.split(",").length >= 2);
            String sync = raw.replaceAll("(?s).*,name=CMCacheSummary:TimeOfLastCacheSync:([^\n]*)\n.*", "$1");
            assertFalse(sync, sync.contains("1970"));
        } finally {
            webApp.stop();
        }
    }
}
