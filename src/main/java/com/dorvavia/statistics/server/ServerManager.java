package com.dorvavia.statistics.server;

import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.logging.LogMsgComputer;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

/**
 * The manager as the server runs it: analyzers are registered, it is fed messages and started
 * and stopped.
 */
public interface ServerManager extends Manager, LogMsgConsumer {

    public void register(Analyzer analyzer) throws IllegalArgumentException;

    public void registerComputer(LogMsgComputer computer);

    public void start();

    public void stop();

    public boolean isRunning();
}
