package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.time.TimeSelection;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analyzer context that looks up time bin groups locally first and, when the manager is a client,
 * falls back to the remote manager.
 */
class ManagerAnalyzerContextImpl extends ManagerAnalyzerContextBase
{
    /**
     * The logger is named after ManagerAnalyzerContext, not this class, so log settings for that
     * name control these messages.
     */
    protected static final String CLASS = ManagerAnalyzerContext.class
            .getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public ManagerAnalyzerContextImpl (ManagerInternal manager,
            String name, AnalyzerConfiguration config)
    {
        super(manager, name, config);
    }

    public ManagerAnalyzerContextImpl(ManagerInternal manager,
            Analyzer analyzer)
    {
        super(manager, analyzer);
    }

    /**
     * Looks for the time bin group in two places:
     * 1. Locally, in the time bin groups for the selection's resolution.
     * 2. Remotely, if the manager is a ManagerServerImpl running as a
     * client. Closed groups fetched remotely are cached locally.
     */
    protected TimeBinGroupImpl getTimeBinGroup(
            TimeSelection timeSelection,
            boolean checkPersistent,
            boolean closedOnly)
    {
        TimeBinGroupImpl result = null;

        TimeBinGroups timeBinGroups =
            findTimeBinGroups(timeSelection.getTimeResolution());

        // With no groups for this resolution, null is returned at once and the remote manager is
        // not asked.
        if (timeBinGroups == null) {
            return null;
        }

        result = timeBinGroups.getTimeBinGroup(
                timeSelection,
                this,
                checkPersistent,
                closedOnly);

        // If found, we have found it. Otherwise, look remotely.

        if (result != null) {
            return result;
        }

        // If not found, maybe the server has it.

        if (manager instanceof ManagerServerImpl && manager.isClient()) {
            try {
                result = ((ManagerServerImpl)manager).
                    getRemoteTimeBinGroup(
                            getName(),
                            timeSelection,
                            closedOnly);

                // Only closed groups are cached. An open group fetched remotely is returned but
                // not stored, so the next call fetches it again.
                if (result != null && result.isClosed()) {
                    timeBinGroups.putTimeBinGroupSoft(result);
                }

                return result;
            } catch (RemoteException re) {
                // A remote failure is logged at FINE only and reported to the caller as not found.
                logger.logp(Level.FINE, CLASS, "getTimeBinGroup",
                        "Remote exception getting time bin group", re);
                return null;
            }
        }

        return null;
    }
}
