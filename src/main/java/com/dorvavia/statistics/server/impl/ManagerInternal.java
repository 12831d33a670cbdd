/*
 * Lists what an analyzer context needs from its manager beyond ServerManager: where storage lives,
 * whether the manager runs as a client, internal logging, queueing of tasks and summarizing
 * between resolutions.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.File;

/**
 * What the analyzer contexts need from their manager.
 */
interface ManagerInternal extends ServerManager {

    public File getStorageDirectory();

    public boolean isClient();

    public void internalLog(String analyzerName, String op, TimeSelection sel);

    public void addTask(Task task);

    public void summarize(Analyzer analyzer, TimeResolution fromRes, TimeSelection to);

    public void summarize(Analyzer analyzer, TimeSelection from, TimeSelection to);
}
