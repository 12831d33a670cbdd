/*
 * Builds a value key for a Model from the values found at a list of paths, for use as a map or set
 * key. Each path and its normalized value are stored as a pair in one flat list, and equality and
 * the hash, computed once in the constructor, depend on that list. A value is kept as it is when
 * it is a Model's id (if requested), a String, Number or Boolean, an instance of an accepted
 * class, or Immutable. A PojoAsModel is unwrapped first, other values are replaced by their
 * toString, and null by NULL.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

/**
 * Key of a Model built from the values at given paths.
 */
@PublicApi
public class ModelKey {

    protected static final String NULL_VALUE = "NULL";
    /**
     * Alternating entries: index 2k holds path k and index 2k+1 its value, which toString reads in
     * steps of two.
     */
    protected ArrayList _parts = new ArrayList();
    protected int _hashCode;

    /**
     * Remember that a property, such as Date, may be mutable so you should only
     * use Strings usually.
     * @param paths the paths to the properties used to create the key.
     * @param useIdAsValueIfModel use the id of a Model value instead of the Model.
     */
    public ModelKey(Model m, String[] paths, boolean useIdAsValueIfModel, Class[] acceptedClasses) throws IllegalArgumentException {
        for (int i = 0; i < paths.length; i++) {
            Object v = ModelPathUtil.get(m, paths[i]);
            if (v != null) {
                boolean isOk = false;
                // A Model with a null id falls through to the type checks below.
                if (useIdAsValueIfModel && v instanceof Model) {
                    Model mo = (Model)v;
                    Object id = mo.getId();
                    if (id != null) {
                        v = id;
                        isOk = true;
                    }
                }
                if (!isOk) {
                    if (v instanceof PojoAsModel) {
                        v = ((PojoAsModel)v).getPojo();
                    }
                    if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                        isOk = true;
                    }
                    else {
                        Class vc = v.getClass();

                        for (int c = 0; acceptedClasses != null && c < acceptedClasses.length; c++) {
                            if (acceptedClasses[c].isAssignableFrom(vc)) {
                                isOk = true;
                                break;
                            }
                        }
                    }
                }
                // Replacing such a value with its string keeps later changes to a mutable object
                // from altering this key's hash.
                if (!isOk && !(v instanceof Immutable)) {
                    v = v.toString();
                }
            }
            _parts.add(paths[i]);
            if (v == null) {
                // A missing value and the string "NULL" therefore give equal keys.
                v = NULL_VALUE;
            }
            _parts.add(v);
        }
        // Cached once, as this class does not change the parts after construction.
        _hashCode = _parts.hashCode();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ModelKey)) {
            return false;
        }
        return _parts.equals(((ModelKey)o)._parts);
    }

    public int hashCode() {
        return _hashCode;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("ModelKey:");
        for (int i = 0; _parts != null && i < _parts.size(); i+=2) {
            String path = (String)_parts.get(i);
            Object v = _parts.get(i+1);
            buf.append(path);
            buf.append("='");
            buf.append(v.toString());
            buf.append("', ");
        }
        return buf.toString();
    }
}
