package com.dorvavia.test.common;

import java.io.File;

import junit.framework.Assert;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The Solr web application as start.sh runs it: Solr 1.4.1 from target/solr-lib (its Lucene 2.9 loaded by the web
 * application before the test class path's Lucene 2.4) with the shipped Solr home, its data under dataDir.
 */
public class SolrWebApp
{
    public static WebAppContext create(File dataDir)
    {
        String basedir = System.getProperty("basedir", ".");
        File solrLib = new File(basedir, "target/solr-lib");
        Assert.assertTrue("Solr's libraries are copied to target/solr-lib by the README's test command", solrLib.isDirectory());
        System.setProperty("solr.solr.home", new File(basedir, "src/main/solr/home").getPath());
        System.setProperty("solr.data.dir", dataDir.getPath());
        WebAppContext solr = new WebAppContext(new File(basedir, "src/main/webapp/solr").getPath(), "/solr");
        StringBuilder jars = new StringBuilder();
        for (File jar : solrLib.listFiles()) {
            jars.append(jar.getPath()).append(',');
        }
        solr.setExtraClasspath(jars.toString());
        solr.setThrowUnavailableOnStartupException(true);
        return solr;
    }

    /**
     * The Solr web application started alone in a Jetty of its own on a free port.
     */
    public static Server start(File dataDir) throws Exception
    {
        Server server = new Server(0);
        server.setHandler(create(dataDir));
        server.start();
        return server;
    }

    /**
     * The URL of the Solr web application that server runs, e.g. http://localhost:PORT/solr.
     */
    public static String url(Server server)
    {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/solr";
    }
}
