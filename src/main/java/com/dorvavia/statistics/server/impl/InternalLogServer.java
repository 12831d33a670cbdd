/*
 * Builds a manager and an echo analyzer with two accumulations, registers the analyzer and starts
 * the manager, all in the constructor. After construction, message can be called right away; it
 * forwards each message to that manager. The minute accumulation is kept in memory for 2H, and the
 * hour accumulation, which names MINUTE as its source, is kept for 2D.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.analyzer.EchoAnalyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerManager;

import java.util.Calendar;
import java.util.Properties;

/**
 * A small in-memory manager with an echo analyzer that counts a manager's internal log messages
 * per minute and hour.
 */
public class InternalLogServer {
    protected ManagerImpl manager;
    protected Analyzer analyzer;

    public InternalLogServer() {
        manager = new ManagerImpl(null, Calendar.getInstance(), null);
        Properties p = new Properties();
        p.setProperty("name", "internal");
        p.setProperty("timeaccum0.resolution", "MINUTE");
        p.setProperty("timeaccum0.source", "null");
        p.setProperty("timeaccum0.keepaccum", "false");
        p.setProperty("timeaccum0.keeptimememory", "2H");
        p.setProperty("timeaccum0.keeptimepersistent", "0");
        p.setProperty("timeaccum1.resolution", "HOUR");
        p.setProperty("timeaccum1.source", "MINUTE");
        p.setProperty("timeaccum1.keepaccum", "false");
        p.setProperty("timeaccum1.keeptimememory", "2D");
        p.setProperty("timeaccum1.keeptimepersistent", "0");
        EchoAnalyzer echo = new EchoAnalyzer();
        echo.configure(new PropertiesAnalyzerConfiguration(p));
        analyzer = echo;
        // The analyzer is registered before start is called on the manager.
        manager.register(analyzer);
        manager.start();
    }

    public void message(LogMsg msg) {
        manager.message(msg);
    }

    public ServerManager getManager() {
        return manager;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }
}
