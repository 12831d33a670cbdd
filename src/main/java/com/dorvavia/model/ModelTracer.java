package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A ModelTracer can be used to collect information about model accesses.
 * Accesses are registered in three levels: e.g for modelpath "model1/model2" and
 * an access to attribute "item1": number of accesses for entire path, for model1/model2 and
 * for model1/model2[item1]. 
 * 
 */
@PublicApi
public class ModelTracer implements ModelTraceableListener {
    /**
     * Returned by the iterator getters when the matching statistic was disabled in the
     * constructor.
     */
    protected static HashSet _emptySet = new HashSet();
    /**
     * Each map is null when its statistic is disabled. Values are one-element int arrays used as
     * mutable counters, so a hit increments in place without another put.
     */
    protected HashMap _idStats;
    protected HashMap _pathStats;
    protected HashMap _attrStats;

    public ModelTracer() {
        // By default only per-id counts are kept.
        this(true, false, false);
    }

    public ModelTracer(boolean idStats, boolean pathStats, boolean attributeStats) {
        if (idStats) {
            _idStats = new HashMap();
        }

        if (pathStats) {
            _pathStats = new HashMap();
        }

        if (attributeStats) {
            _attrStats = new HashMap();
        }
    }

    /**
     * Returns iterator for all model id:s for which getAttribute was called
     */
    public Iterator getIdIterator() {
        if (_idStats == null) {
            return _emptySet.iterator();
        }

        return _idStats.keySet().iterator();
    }

    /**
     * Returns number of getAttribute calls for a specified id
     */
    public int getIdCount(String key) {
        // Requires id statistics to be enabled, since _idStats is dereferenced directly; an id
        // never seen returns 0.
        return statsValue(_idStats.get(key));
    }

    /**
     * Returns iterator for all model path:s for which getAttribute was called
     */
    public Iterator getPathIterator() {
        if (_pathStats == null) {
            return _emptySet.iterator();
        }

        return _pathStats.keySet().iterator();
    }

    /**
     * Returns number of getAttribute calls for a specified path
     */
    public int getPathCount(String key) {
        return statsValue(_pathStats.get(key));
    }

    /**
     * Returns iterator for all attribute:s for which getAttribute was called
     */
    public Iterator getAttributeIterator() {
        if (_attrStats == null) {
            return _emptySet.iterator();
        }

        return _attrStats.keySet().iterator();
    }

    /**
     * Returns number of getAttribute calls for a specified attribute
     */
    public int getAttributeCount(String key) {
        return statsValue(_attrStats.get(key));
    }

    /**
     * Counts a getAttribute access on a model.
     * 
     * @param id
     *            The id of the model on which model Trace was executed
     * @param path
     *            The relative path name from the top level model on which model
     *            Trace was executed
     * @param key
     *            the attribute in model model Trace was executed
     * @param value
     *            the value of the attribute
     */
    public void eventGetAttribute(Object id, String path, String key, Object value) {
        // Accesses with a null id are not counted per id but can still be counted per path and
        // attribute.
        if (_idStats != null && id != null) {
            int[] i = (int[]) _idStats.get(id);
            if (i == null) {
                _idStats.put(id, new int[] { 1 });
            } else {
                i[0]++;
            }
        }

        if (_pathStats != null && path != null) {
            String pathKey;

            // The id prefixes the path so equal paths of different models stay apart, e.g. id 7
            // and path "a/b" give "7:a/b".
            if (id == null) {
                pathKey = path;
            } else {
                pathKey = id + ":" + path;
            }

            int[] i = (int[]) _pathStats.get(pathKey);
            if (i == null) {
                _pathStats.put(pathKey, new int[] { 1 });
            } else {
                i[0]++;
            }
        }

        if (_attrStats != null && key != null) {
            String attrKey;

            // A null or empty path adds no separator. For example, id 7, path "a/b" and key "x"
            // give "7:a/b/x"; id 7 with path "" and key "x" gives "7:x".
            if (path == null) {
                attrKey = key;
            } else if (path.equals("")) {
                attrKey = key;
            } else {
                attrKey = path + "/" + key;
            }

            if (id != null) {
                attrKey = id + ":" + attrKey;
            }

            int[] i = (int[]) _attrStats.get(attrKey);
            if (i == null) {
                _attrStats.put(attrKey, new int[] { 1 });
            } else {
                i[0]++;
            }
        }
    }

    /**
     * Only getAttribute accesses are counted; the other events are accepted and ignored.
     */
    public void eventSetAttribute(Object id, String path, String key, Object value) {
    }

    public void eventMapGet(Object id, String path, Object key, Object value) {
    }

    public void eventGetChild(Object id, String path, String key, Object value) {
    }

    public void eventSetChild(Object id, String path, String key, Object value) {
    }

    /**
     * Every id is followed by a comma, including the last, e.g. "a,b,". Order is HashMap order,
     * and the cast requires the ids to be Strings.
     */
    public String getIdKeyString() {
        StringBuffer buf = new StringBuffer();

        if (_idStats != null) {
            Iterator i = _idStats.keySet().iterator();
            while (i.hasNext()) {
                Object id = (String) i.next();

                buf.append(id.toString());
                buf.append(",");
            }
        }

        return buf.toString();

    }

    /**
     * Returns traced information
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (_idStats != null) {
            buf.append("ID:\n");
            Iterator i = _idStats.keySet().iterator();
            while (i.hasNext()) {
                // The cast requires ids to be Strings; any other id type makes toString throw
                // ClassCastException.
                String id = (String) i.next();

                buf.append(id);
                buf.append("=");
                buf.append(String.valueOf(getIdCount(id)));
                buf.append("\n");
            }
        }

        if (_pathStats != null) {
            buf.append("PATH:\n");
            Iterator i = _pathStats.keySet().iterator();
            while (i.hasNext()) {
                String path = (String) i.next();

                buf.append(path);
                buf.append("=");
                buf.append(String.valueOf(getPathCount(path)));
                buf.append("\n");
            }
        }

        if (_attrStats != null) {
            buf.append("ATTRIBUTE:\n");
            Iterator i = _attrStats.keySet().iterator();
            while (i.hasNext()) {
                String attr = (String) i.next();

                buf.append(attr);
                buf.append("=");
                buf.append(String.valueOf(getAttributeCount(attr)));
                buf.append("\n");
            }
        }

        return buf.toString();
    }

    /**
     * A key never counted has no entry and reads as 0.
     */
    protected int statsValue(Object x) {
        if (x == null) {
            return 0;
        }

        return ((int[]) x)[0];
    }

    protected String statsString(Object x) {
        return String.valueOf(statsValue(x));
    }
}
