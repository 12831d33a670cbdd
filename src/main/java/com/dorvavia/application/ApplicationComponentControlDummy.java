package com.dorvavia.application;

import com.dorvavia.management.StatusChangeListener;

public class ApplicationComponentControlDummy implements ApplicationComponentControl
{
    /**
     * One shared instance is enough because the class holds no fields.
     */
    public static final ApplicationComponentControl CONTROL =
        new ApplicationComponentControlDummy();

    public void addRequestedStatusChangeListener(StatusChangeListener listener)
    {
    }

    public int getRequestedStatusCode()
    {
        // 257 is the status ApplicationComponentImpl's three-argument constructor requests at
        // init, so requested and current codes agree and isStatusRealized returning true stays
        // consistent.
        return 257;
    }

    public boolean isStatusRealized()
    {
        return true;
    }

    public int realizeStatus()
    {
        return 257;
    }

    public boolean removeRequestedStatusChangeListener(StatusChangeListener listener)
    {
        return false;
    }

    public void addStatusChangeListener(StatusChangeListener listener)
    {
    }

    public int connect()
    {
        return 257;
    }

    public int disconnect()
    {
        return 257;
    }

    public int getStatusCode()
    {
        return 257;
    }

    public boolean isConnected()
    {
        return true;
    }

    public boolean isServing()
    {
        return true;
    }

    public boolean removeStatusChangeListener(StatusChangeListener listener)
    {
        return false;
    }

    public int startServing()
    {
        return 257;
    }

    public int stopServing()
    {
        return 257;
    }

}
