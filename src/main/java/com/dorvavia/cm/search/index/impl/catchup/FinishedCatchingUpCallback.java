/*
 * Notified by CatchUpThread once every change needed to catch up has been enqueued.
 */
package com.dorvavia.cm.search.index.impl.catchup;

public interface FinishedCatchingUpCallback {

	void finishedCatchingUp();

}
