/*
 * Builds a path from the resolution and selection, writes a group's bins and scratchpad as two
 * serialized maps, and reads them back in the same order. save and load are mirror images, and
 * getStoredInfo turns the file names that getFile produces back into selections. save writes to a
 * temporary file and renames it into place, so an interrupted write leaves the earlier file
 * intact. Scratchpad maps are copied under their locks before they are written, because another
 * group may still be adding to them.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.analyzer.AnalyzerStorage;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores each group's bins and then its scratchpad as serialized maps in the analyzer's storage
 * directory, one directory per resolution ("code_param") and one file per selection ("start_upTo.tbg", upTo
 * "C" for a whole selection). Without a storage directory nothing is stored.
 */
public class DefaultAnalyzerStorage implements AnalyzerStorage {
    /**
     * Used both to name files and to recognize them in getStoredInfo, so changing it hides files
     * that were written before.
     */
    protected static final String SUFFIX = ".tbg";

    protected File getDirectory(TimeResolution res, ServerAnalyzerContext context) {
        File dir = context.getStorageDirectory();
        if (dir == null) {
            return null;
        }
        // Resolution code 6 with param 1 gives the directory "6_1". getStoredInfo lists only the
        // directory of the resolution it is given.
        return new File(dir, res.getResolution() + "_" + res.getResolutionParam());
    }

    protected File getFile(TimeSelection sel, ServerAnalyzerContext context) {
        File dir = getDirectory(sel.getTimeResolution(), context);
        if (dir == null) {
            return null;
        }
        // A selection starting at 1000 with an upTo time of -1 is stored as "1000_C.tbg", and
        // getStoredInfo maps "C" back to -1.
        String upTo = sel.getUpToTime() < 0 ? "C" : String.valueOf(sel.getUpToTime());
        return new File(dir, sel.getStartTime() + "_" + upTo + SUFFIX);
    }

    public void save(TimeBinGroup group, ServerAnalyzerContext context) throws Exception {
        File file = getFile(group.getTimeSelection(), context);
        if (file == null) {
            return;
        }
        // The result of mkdirs is not checked. If the directory is still missing, the
        // FileOutputStream below throws instead.
        file.getParentFile().mkdirs();
        // Pairs are copied into a HashMap, so if a key appears twice, its last bin is the one
        // saved.
        HashMap<Object, TimeBin> bins = new HashMap<Object, TimeBin>();
        KeyedTimeBin[] kbs = group.getKeyTimeBins();
        for (int i = 0; i < kbs.length; i++) {
            bins.put(kbs[i].key, kbs[i].bin);
        }
        HashMap<Object, Object> scratchpad = new HashMap<Object, Object>();
        synchronized (group) {
            // This cast requires the group to be a TimeBinGroupImpl; any other group throws
            // ClassCastException here.
            scratchpad.putAll(((TimeBinGroupImpl) group).scratchpad);
        }
        // A map in it is shared with the next group, which adds to it under the map's own lock.
        for (Map.Entry<Object, Object> e : scratchpad.entrySet()) {
            if (e.getValue() instanceof HashMap) {
                synchronized (e.getValue()) {
                    // The clone is taken while the map's lock is held, so a consistent snapshot is
                    // serialized later without holding the lock.
                    e.setValue(((HashMap) e.getValue()).clone());
                }
            }
        }
        // Writing to a temporary file first means a failed write never replaces the existing file.
        File tmp = new File(file.getPath() + ".tmp");
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            // Bins must come before the scratchpad, because load reads them in that order.
            oos.writeObject(bins);
            oos.writeObject(scratchpad);
        } finally {
            oos.close();
        }
        // The old file is deleted first. If that delete fails, the rename is skipped by
        // short-circuiting, and both a failed delete and a failed rename throw.
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }

    public void load(TimeBinGroup group, ServerAnalyzerContext context, TimeBinFilter filter)
        throws Exception
    {
        File file = getFile(group.getTimeSelection(), context);
        // With no storage directory or no file, the group is left unchanged.
        if (file == null || !file.exists()) {
            return;
        }
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        Map bins;
        Map scratchpad;
        try {
            bins = (Map) ois.readObject();
            scratchpad = (Map) ois.readObject();
        } finally {
            ois.close();
        }
        for (Iterator i = bins.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            TimeBin bin = (TimeBin) e.getValue();
            // A null filter accepts every bin, and the filter never applies to scratchpad entries,
            // which are all restored.
            if (filter == null || filter.accept(e.getKey(), bin)) {
                group.putTimeBin(e.getKey(), bin);
            }
        }
        for (Iterator i = scratchpad.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            group.putScratchpad((String) e.getKey(), (Serializable) e.getValue());
        }
    }

    public void remove(TimeSelection selection, ServerAnalyzerContext context) throws Exception {
        File file = getFile(selection, context);
        // A file that does not exist counts as already removed.
        if (file != null && file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    public TimeMultiSelection getStoredInfo(TimeResolution resolution, ServerAnalyzerContext context)
        throws Exception
    {
        TimeMultiSelection tms = new TimeMultiSelection();
        File dir = getDirectory(resolution, context);
        // list returns null for a missing directory, and the result is then an empty selection.
        String[] names = dir == null ? null : dir.list();
        if (names == null) {
            return tms;
        }
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            int sep = n.indexOf('_');
            // Leftover ".tbg.tmp" files do not end with the suffix and are skipped.
            if (!n.endsWith(SUFFIX) || sep < 0) {
                continue;
            }
            try {
                // For "1000_2000.tbg", sep is 4, start is 1000 and upTo is "2000".
                long start = Long.parseLong(n.substring(0, sep));
                String upTo = n.substring(sep + 1, n.length() - SUFFIX.length());
                tms.union(new TimeSelection(resolution, start, "C".equals(upTo) ? -1 : Long.parseLong(upTo)));
            } catch (NumberFormatException e) {
                // not one of ours
            }
        }
        return tms;
    }
}
