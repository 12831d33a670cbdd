package com.dorvavia.cm.search.index.impl.catchup;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread will wait until the CMServer is available before catching up
 * (which queues content for indexing).
 *
 */
public class CatchUpThread extends Thread {
	private static final Logger LOG = LogUtil.getLog();

    private final CmClient cmClient;
    private final CatchUpMultipleIndexService catchUpIndexService;
    private final long waitInterval;
    private FinishedCatchingUpCallback callback;

    public CatchUpThread(CmClient cmClient, CatchUpMultipleIndexService catchUpIndexService, long pingInterval) {
        this.cmClient = cmClient;
        this.catchUpIndexService = catchUpIndexService;
        this.waitInterval = pingInterval;
    }

    public void run() {
        try {
            // Polls the connection every waitInterval ms. An interrupt, whether seen here or
            // thrown from sleep, ends the thread with a warning and nothing enqueued.
            while (!isCmServerConnected()) {
            	LOG.log(Level.INFO, "CmClient disconnected, waiting for cmClient to connect before catching up indexing...");

                if (isInterrupted()) {
                	throw new InterruptedException();
                }

                Thread.sleep(waitInterval);
            }

            LOG.info( "Start catch up of all indices.");

    		long fromTime = catchUpIndexService.getTimeToCatchUpFrom(); 
        	catchUpIndexService.catchUp(fromTime);
        	
        	// Notify that all changes needed to catch up have been enqueued
        	callback.finishedCatchingUp();
        	
            LOG.info( "Enqueued for indexing all changes that are needed to catch up.");

        } catch (InterruptedException e) {
        	LOG.log(Level.WARNING, "Catch up was interrupted.", e);
        } catch (Exception e) {            
        	LOG.log(Level.SEVERE, "Unable to catch up indexing of content. Indexing will be disabled to avoid creating gaps in the index.", e);
      }
    }

    private boolean isCmServerConnected() {
        return cmClient.getServiceControl().isConnected();
    }
    /**
     * Sets the receiver of the event sent when catching up has finished.
     * 
     * @param callback the receiver
     */
	public void setCallBackWhenFinishedCatchUp(FinishedCatchingUpCallback callback) {
		this.callback = callback;
	}

}
