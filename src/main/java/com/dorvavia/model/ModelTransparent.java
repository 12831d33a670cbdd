/*
 * Keeps, for every attribute, an Object[] in the wrapped model whose index is the level, so a
 * value set at one level hides lower ones until the level is popped. A read at level n scans down
 * from n to the first non-null slot and, with the cache on, copies that hit into the empty slots
 * above it. push and pop move the current level and are passed on to every registered slave; push
 * first wipes the new level's slots if that level was used before. Snapshots share the same
 * arrays, while clones copy them.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes it possible to have any number of local versions (levels) of a model (like local variables in Java).
 * 
 */
@PublicApi
public class ModelTransparent extends ModelIntercepting {
    /**
     * Extra slots allocated beyond the needed index whenever a level array is created or grown, so
     * a few later levels need no reallocation; e.g. writing level 2 into a missing array allocates
     * 2+1+3 = 6 slots.
     */
    protected final int ARRAY_GROW_MARGIN = 3;

    /**
     * Current level used by the single-argument getAttribute and setAttribute; pop never lets it
     * go below 0.
     */
    protected int _level;

    /**
     * Highest level ever pushed to or filled by the read cache. push clears a level only if it was reached before, because
     * only then can it still hold values from an earlier push.
     */
    private int _highestLevel;

    /**
     * When true, getAttribute fills the empty slots between a hit and the requested level, so the
     * next read at that level stops at once.
     */
    protected boolean _useCache;

    /**
     * Set only on snapshots; push then throws, because the snapshot shares its arrays with the
     * model it came from.
     */
    protected boolean _isLevelViewOnly = false;

    // Stats
    protected int _opTick;
    /**
     * _opTick counts slots scanned plus slots copied during growth, and _opAlloc counts array
     * reallocations; both only feed getOperations and getAllocations.
     */
    protected int _opAlloc;

    /**
     * Other transparent models that follow this one's push and pop, keyed by themselves so each is
     * held once.
     */
    protected Map<ModelTransparent, ModelTransparent> _slaves;

    public ModelTransparent(ModelDomain domain, ModelType modelType, boolean useCache) {
        super(new ModelBase(domain, modelType), domain);

        _level = 0;
        _useCache = useCache;
    }

    public ModelTransparent() {
        // Uses no domain or model type and turns the read cache on.
        this(null, null, true);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ModelTransparent [thisLevel" + getLevel() + " ... level0]\n");
        String[] names = getAttributeNames();
        for (int i = 0; i < names.length; ++i) {
            buf.append(names[i]);
            buf.append("=[");

            // Each attribute value is the per-level array; levels beyond its length or holding
            // null print as an asterisk, listed from the current level down to level 0.
            Object[] arr = (Object[]) _model.getAttribute(names[i]);

            for (int level = getLevel(); level >= 0; --level) {

                String v = null;

                if (level < arr.length && arr[level] != null) {
                    // Models show their id, else their type name; other values are passed through
                    // ModelUtil.removeStrange and cut to 20 characters.
                    if (arr[level] instanceof Model) {
                        Model m = ((Model) arr[level]);

                        v = m.getId() == null ? null : m.getId().toString();

                        if (v == null) {
                            ModelType mt = m.getModelType();
                            if (mt != null) {
                                v = mt.getName();
                            }
                        }
                    }

                    if (v == null) {
                        v = arr[level].toString();

                        v = ModelUtil.removeStrange(v);
                        if (v.length() > 20)
                            v = "(" + v.substring(0, 20) + ")...";
                    }
                }

                if (v == null)
                    v = "*";

                buf.append(v);
                if (level > 0)
                    buf.append(" ");
            }

            buf.append("]\n");
        }

        return buf.toString();
    }

    public void addSlave(ModelTransparent slave) {
        if (_slaves == null) {
            _slaves = new HashMap<ModelTransparent, ModelTransparent>();
        }
        _slaves.put(slave, slave);
    }

    public void removeSlave(ModelTransparent slave) {
        if (_slaves != null) {
            _slaves.remove(slave);
        }
    }

    public int getLevel() {
        return _level;
    }

    public void push() {
        push(true);
    }

    public void push(boolean clearLevel) {
        if (_isLevelViewOnly) {
            throw new RuntimeException("snaphot doesn't allow push (will destroy original)");
        }

        _level++;

        // A level reached before may still hold values from an earlier push, so its slots are
        // nulled; e.g. with _highestLevel 1, popping to 0 and pushing back to 1 clears level 1,
        // while a first push to 2 skips the clearing.
        if (clearLevel && _level <= _highestLevel) {
            clearLevel(false);
        }

        if (_level > _highestLevel) {
            _highestLevel = _level;
        }

        // Slaves get the same clearLevel flag so their levels stay in step with this one.
        if (_slaves != null) {
            for (ModelTransparent slave : _slaves.values()) {
                slave.push(clearLevel);
            }
        }
    }

    /**
     * Nulls the slot at the current level in every attribute array long enough to have it; a
     * registered slave found there is unregistered so later pushes and pops no longer reach it.
     */
    protected void clearLevel(boolean cleanNames) {
        String[] names = getAttributeNames();
        for (int i = 0; i < names.length; ++i) {
            Object[] values = (Object[]) _model.getAttribute(names[i]);
            if (values != null && values.length >= _level + 1) {
                if (values[_level] != null && values[_level] instanceof ModelTransparent) {
                    ModelTransparent slave = (ModelTransparent) values[_level];
                    if (_slaves != null && _slaves.get(slave) != null) {
                        removeSlave(slave);
                    }
                }
                values[_level] = null;
            }
        }
    }

    /**
     * Only the level index moves; the popped level's values stay in the arrays until a later push
     * clears them.
     */
    public void pop() {
        _level--;
        if (_level < 0) {
            _level = 0;
        }

        if (_slaves != null) {
            for (ModelTransparent slave : _slaves.values()) {
                slave.pop();
            }
        }
    }

    public Object clone() {
        ModelTransparent mt = new ModelTransparent(getModelDomain(), getModelType(), this._useCache);

        String[] names = getAttributeNames();

        mt._level = _level;
        mt._highestLevel = _highestLevel;
        mt._isLevelViewOnly = false; // walking away from snapshot

        // Each level array is copied into a new one of the same length, so later writes to either
        // model don't show in the other, though the stored values are shared; the clone has no
        // slaves.
        for (int i = 0; i < names.length; ++i) {
            Object arr[] = (Object[]) _model.getAttribute(names[i]);
            Object[] cp = new Object[arr.length];
            for (int j = 0; j < arr.length; ++j) {
                cp[j] = arr[j];
            }
            ((ModelWrite) mt._model).setAttribute(names[i], cp);
        }

        return mt;
    }

    /*
     * Creates a view on this model sharing the same underlying data. The usage
     * is to be able to look at levels 0..currLevel
     */
    public ModelTransparent getSnapshot() {
        ModelTransparent mt = new ModelTransparent(getModelDomain(), getModelType(), this._useCache);

        // Sharing _model means writes and cache fills through either object change the same
        // arrays.
        mt._model = _model;

        // Copy level from this to snapshot
        mt._level = _level;
        mt._highestLevel = _highestLevel;
        mt._isLevelViewOnly = true;

        return mt;
    }

    public String[] getAttributeNames() {
        return _model.getAttributeNames();
    }

    public Object getAttribute(String name, int level) {
        Object[] values = (Object[]) _model.getAttribute(name);

        if (values == null) {
            return null;
        }

        // A level beyond the array's end starts the scan at the last slot, since higher slots
        // don't exist yet.
        int start = level;
        if (start > values.length - 1) {
            start = values.length - 1;
        }

        for (int i = start; i >= 0; --i) {
            _opTick++;

            if (values[i] != null) {
                Object hit = values[i];

                // Performance. copy "cache" value to all levels down to "hit"
                // level
                if (_useCache) {
                    // Growth copies only slots 0..i, because the scan found every higher slot
                    // null; e.g. length 4, a hit at 0 and level 5 give a new array of 9 with the
                    // hit at indexes 0..5.
                    if (values.length <= level) {
                        Object[] newValues = new Object[level + 1 + ARRAY_GROW_MARGIN];
                        _opTick += (_level + 1);
                        _opAlloc++;
                        for (int cp = 0; cp <= i; ++cp) {
                            newValues[cp] = values[cp];
                        }
                        values = newValues;

                        // Make sure model contains compensated array
                        // if attr value has been cloned
                        ((ModelWrite) _model).setAttribute(name, values);
                    }

                    // e.g. values [a, null, null] read at level 2 become [a, a, a] and a is
                    // returned.
                    for (int c = i + 1; c <= level; ++c) {
                        values[c] = hit;
                    }
                    // Filled slots count as used levels, so a later push onto them clears these
                    // cached copies.
                    if (level > _highestLevel) {
                        _highestLevel = level;
                    }
                }

                return hit;
            }
        }

        return null;
    }

    public void setAttribute(String name, int level, Object v) {
        // Level arrays live in the wrapped model, so writing needs it to be a ModelWrite.
        if (!(_model instanceof ModelWrite))
            throw new UnsupportedOperationException("Model is not ModelWrite");

        Object[] values = (Object[]) _model.getAttribute(name);

        // A missing attribute gets a fresh array; e.g. level 0 gives length 4.
        if (values == null) {
            values = new Object[level + 1 + ARRAY_GROW_MARGIN];
            ((ModelWrite) _model).setAttribute(name, values);
        } else if (values.length <= level) {
            // Growth keeps every existing slot and stores the new array back in the model, since
            // the array the model held is no longer the one written.
            Object[] newValues = new Object[level + 1 + ARRAY_GROW_MARGIN];
            _opTick += (values.length + 1);
            _opAlloc++;
            for (int cp = 0; cp < values.length; ++cp) {
                newValues[cp] = values[cp];
            }
            values = newValues;

            // Make sure model contains compensated array
            // if attr value has been cloned
            ((ModelWrite) _model).setAttribute(name, values);
        }

        // Set value in 'level'
        values[level] = v;
    }

    public Object getAttribute(String name) {
        return getAttribute(name, _level);
    }

    /**
     * Uses the current level, so a value written after push is hidden again by pop; setChild
     * stores the same way.
     */
    public void setAttribute(String name, Object v) {
        setAttribute(name, _level, v);
    }

    public void setChild(String name, Object v) {
        setAttribute(name, _level, v);
    }

    public int getOperations() {
        return _opTick;
    }

    public int getAllocations() {
        return _opAlloc;
    }

    /**
     * Casts whatever the level lookup returns, so a non-model value raises ClassCastException.
     */
    public Model getModel(String name) {
        return (Model) getAttribute(name);
    }
}
