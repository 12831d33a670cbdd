package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The analyzer context as the analyzer itself sees it on the server.
 */
public interface ServerAnalyzerContext extends AnalyzerContext {

    public Analyzer getAnalyzer();

    /** The bin of key in the group, created by the analyzer from analyzerData if missing. */
    public TimeBin findTimeBin(TimeBinGroup timeBinGroup, Object key, Object analyzerData);

    /** As above, in the open group of the selection. */
    public TimeBin findTimeBin(TimeSelection timeSelection, Object key, Object analyzerData);

    /** Directory for the analyzer's files, or null without disk storage. */
    public File getStorageDirectory();

    public Iterator<String> getMessageTypes();

    /** The resolutions summarized from resolution, or the counting ones for null. */
    public List getResolutionsSourcedFrom(TimeResolution resolution);

    public void addTimeAccumInfo(TimeResolution resolution, TimeResolution sourceResolution,
                                 long keepTimeInMemory, long keepTimePersistent, int keepBins,
                                 boolean keepAccum);
}
