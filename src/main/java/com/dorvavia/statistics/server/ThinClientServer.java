package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the replies of the thin client protocol: an int protocol (1), an int result (1 for data,
 * 0 for none, -1 followed by an error text), then the data.
 */
public interface ThinClientServer {

    public void writeThinAvailableTimeBinGroups(AnalyzerContext context, TimeResolution res,
                                                DataOutputStream dos) throws IOException;

    /** keys limits the written bins, null writes all. */
    public void writeThinTimeBinGroup(AnalyzerContext context, String[] keys, TimeSelection sel,
                                      DataOutputStream dos) throws IOException;

    public void writeAnalyzerNameList(Manager manager, DataOutputStream dos) throws IOException;
}
