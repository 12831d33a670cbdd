package com.dorvavia.statistics.thinutil;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.time.OptimumCoveringSelections;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Helpers for thin clients.
 */
public class ThinUtil {
    /** The resolutions tried when none are given, finest first. */
    protected static final int[] DEFAULT_RESOLUTIONS = {
        TimeResolution.MINUTE, TimeResolution.HOUR, TimeResolution.DAY, TimeResolution.MONTH,
        TimeResolution.YEAR };

    /**
     * The fewest available time selections, sorted by time, that cover [from, to): coarse
     * selections where the analyzer has them, finer ones elsewhere. They end before a period that
     * is still running at to.
     *
     * @param resolutions the resolutions to use, finest first; null for minute to year
     * @param context the analyzer whose available groups are used
     */
    public static Vector getCoveringSelections(long from, long to, TimeResolution[] resolutions,
                                               ThinAnalyzerContext context, Calendar calendar) {
        if (resolutions == null) {
            resolutions = new TimeResolution[DEFAULT_RESOLUTIONS.length];
            for (int i = 0; i < resolutions.length; i++) {
                resolutions[i] = new TimeResolution(DEFAULT_RESOLUTIONS[i], calendar);
            }
        }
        List<TimeResolution> present = new ArrayList<TimeResolution>();
        List<TimeMultiSelection> available = new ArrayList<TimeMultiSelection>();
        for (int i = 0; i < resolutions.length; i++) {
            TimeMultiSelection tms = context.getAvailableTimeBinGroups(resolutions[i]);
            if (tms != null && tms.getTimeSpan() > 0) {
                present.add(resolutions[i]);
                available.add(tms);
            }
        }
        // A period still running at to (the latest of its resolution) is the caller's current
        // group: the covering ends where it starts instead of covering it in finer selections.
        for (int i = 0; i < available.size(); i++) {
            TimeSelection last = available.get(i).getLast();
            if (last != null && last.getStartTime() < to && to < last.next().getStartTime()) {
                to = last.getStartTime();
            }
        }
        Vector result = new Vector();
        if (present.isEmpty() || to <= from) {
            return result;
        }
        TimeResolution[] res = present.toArray(new TimeResolution[present.size()]);
        TimeSelection[] sels = new OptimumCoveringSelections(from, to, res).getOptimumCoveringSelections();
        for (int i = 0; i < sels.length; i++) {
            addAvailable(sels[i], present, available, result);
        }
        return result;
    }

    /** Adds sel if available, else its covered selections of the next finer resolution. */
    protected static void addAvailable(TimeSelection sel, List<TimeResolution> present,
                                       List<TimeMultiSelection> available, Vector result) {
        int idx = present.indexOf(sel.getTimeResolution());
        if (idx < 0) {
            return;
        }
        if (available.get(idx).contains(sel)) {
            result.add(sel);
        } else if (idx > 0) {
            for (Iterator i = sel.getCoveredTimeSelections(present.get(idx - 1)).iterator(); i.hasNext();) {
                addAvailable((TimeSelection) i.next(), present, available, result);
            }
        }
    }
}
