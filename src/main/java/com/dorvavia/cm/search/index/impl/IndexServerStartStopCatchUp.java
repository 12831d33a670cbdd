/*
 * Starts the remote index server paused and runs a catch-up thread. The server resumes when that
 * thread calls finishedCatchingUp on this object; stop only interrupts the thread.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.impl.catchup.CatchUpThread;
import com.dorvavia.cm.search.index.impl.catchup.FinishedCatchingUpCallback;

public class IndexServerStartStopCatchUp implements FinishedCatchingUpCallback, IndexServerStartStop {
    private final CatchUpThread catchUpThread;
    private final RemoteIndexServer indexServer;    
    
    public IndexServerStartStopCatchUp (RemoteIndexServer indexServer, CatchUpThread catchUpThread) {
        this.indexServer = indexServer;
        this.catchUpThread = catchUpThread;
    }

    public void start() throws Exception {
        indexServer.pause();
        indexServer.start();
        // The callback is registered before the thread starts, so even a very quick catch-up can
        // reach it.
        catchUpThread.setCallBackWhenFinishedCatchUp(this);
        catchUpThread.start();
    }

    public void finishedCatchingUp() {
        indexServer.resume();
    }

    public void stop() throws Exception {
        catchUpThread.interrupt();
    }
}
