package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.MessageServer;

import java.util.Calendar;

/**
 * A manager that reads all messages from a supplied message server
 * and always runs in server mode.
 */
public class ManagerImpl extends ManagerBaseImpl
{
    public ManagerImpl(MessageServer messageServer,
            Calendar calendar, String storageDirectory)
    {
        super(messageServer, calendar, storageDirectory);
    }

    /**
     * Server mode is fixed, so start() always reads from the message server when one was supplied.
     */
    @Override
    public boolean isServer()
    {
        return true;
    }
}
