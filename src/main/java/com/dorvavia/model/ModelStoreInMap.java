package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores model data in <code>Map</code>, with keys being strings.
 * Keys can be a path, allowing data from child object to be stored in map,
 * using keys being a/b/c/attrname.
 * This allows access to sub-objects, and they themselves do not need to be stored in maps.
 */
@PublicApi
public class ModelStoreInMap implements ModelAttributeList, ModelStoreGrouped,
    HasModelStoreTransform
{
    /**
     * Keys are the store path, group and name joined with _separator.
     */
    protected Map<String, Object> _attrStore;
    protected String _path;
    protected String _separator = "/";

    protected ModelStoreTransform _transform;

    public static final String MAPATTRNAME = "_map";

    /**
     * Constructs a ModelStoreInMap with a Map instance to store data in.
     */
    public ModelStoreInMap(Map<?, ?> map, String path, ModelStoreTransform trans)
    {
        // Unchecked cast: keys are assumed to be strings.
        _attrStore = (Map<String, Object>) map;
        _path = path;
        _transform= trans;
    }

    /**
     * Constructs a ModelStoreInMap with a Map instance to store data in,
     * using a supplied path prefix for all stored data.
     */
    public ModelStoreInMap(Map<?, ?> map, String path)
    {
        this(map, path, new ModelStoreIdentityTransform());
    }

    /**
     * Constructs a ModelStoreInMap instance with a HashMap to store data in,
     * but will add keys in map using supplied path. Example path: a/b/c
     */
    public ModelStoreInMap(String path)
    {
        this(new HashMap<String, Object>(), path);
    }

    /**
     * Constructs a ModelStoreInMap, and stores data in the supplied map
     */
    public ModelStoreInMap(Map<?, ?> map)
    {
        this(map, null);
    }

    /**
     * Constructs a ModelStoreInMap, and stores data in a HashMap
     */
    public ModelStoreInMap()
    {
        this(new HashMap<String, Object>(), null);
    }

    public ModelStoreInMap(ModelStoreTransform trans, Map<?,?> map) {
        this(map, null, trans);
    }

    public String toString()
    {
        return this.getClass().getName() + "-" + _path + "-" + _attrStore + "";
    }

    public Map getMap()
    {
        // Builds a new ModelStoreTransformMap from the current transform and the raw map on each
        // call; getRawMap gives the map itself.
        return new ModelStoreTransformMap(_transform, null, _attrStore);
    }

    public Map<String, Object> getRawMap()
    {
        return _attrStore;
    }

    /**
     * Joins two path pieces. A null or empty first piece yields the second alone, and a null
     * second piece yields the first. Two nulls give null when usePathOnly is set, otherwise "".
     * Example: ("a", "b") gives "a/b", ("", "b") gives "b".
     */
    protected String makePath(String p1, String p2, boolean usePathOnly)
    {
        String p;
        if (p1 == null) {
            if (p2 == null) {
                if (usePathOnly) {
                    p = null;
                } else {
                    p = "";
                }
            } else {
                p = p2;
            }
        } else {
            if (p2 != null) {
                if (p1.length() > 0) {
                    p = p1 + _separator + p2;
                } else {
                    p = p2;
                }
            } else {
                p = p1;
            }
        }
        return p;
    }

    public Object getAttribute(ModelType mt, String groupName, String name,
            ModelType valueMt)
    {
        String key = makePath(_path, groupName, true);
        key = makePath(key, name, false);
        // "_map" returns the raw map, but only when path and group add nothing to the key.
        if (MAPATTRNAME.equals(key)) {
            return _attrStore;
        }
        Object value= _attrStore.get(key);
        // Stored strings are converted through the value type, when it supports string import,
        // before the transform is applied.
        if (value != null && value instanceof String && valueMt != null)
            if (valueMt.hasStringExportImportSupport())
                value= valueMt.importFromString((String) value);
        return _transform.fromStore(valueMt, value);
    }

    public void setAttribute(ModelType mt, String groupName, String name,
        Object value, ModelType valueMt)
    {
        String key = makePath(_path, groupName, true);
        key = makePath(key, name, false);
        // A null value removes the key, so null and absent read the same.
        if (value != null) {
            _attrStore.put(key, _transform.toStore(value));
        } else {
            _attrStore.remove(key);
        }
    }

    /**
     * Returns an attribute value for a key.
     * Key will be a full path, if this object has a path and supplied name
     * is not null.
     */
    public Object getAttribute(ModelType mt, String name, ModelType valueMt) {
        return getAttribute(mt, null, name, valueMt);
    }

    /**
     * Stores an attribute without a group name.
     * Note that if a path is also supplied, then object is stored under
     * a key that is a path.
     */
    public void setAttribute(ModelType mt, String name, Object value, ModelType valueMt) {
        setAttribute(mt, null, name, value, valueMt);
    }

    public String[] getAttributeNames() {
        return getAttributeNames(null);
    }

    /**
     * Returns array of all stored attribute names reachable from
     * the current path within the supplied groupName.
     * This will NOT include child group names, only
     * local attribute names are returned.
     * Attribute names are the names only.
     * @param groupName is a sub path.
     */
    public String[] getAttributeNames(String groupName)
    {
        // Only keys directly under the prefix count, since a further separator marks a child
        // group. With no prefix every key is returned whole, including keys that contain the
        // separator. Example: with prefix "a", key "a/x" gives "x" and key "a/g/x" is left out.
        String prefix= makePath(_path, groupName, false);
        if (prefix == null) prefix= "";
        ArrayList<String> arr = new ArrayList<String>();
        // FIXME: Could optimize
        String keys[] = _attrStore.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            if (prefix.equals("") || keys[i].startsWith(prefix + _separator)) {
            	// tests that no ordinary separator comes after group, meaning the set/get operation on a member comes from the leaf
                if (prefix.equals("") || keys[i].indexOf(_separator, prefix.length() + 1) < 0) {
                    String name;
                    if (prefix.equals("")) {
                        name = keys[i];
                    } else {
                        name = keys[i].substring(prefix.length() + 1);
                    }
                    arr.add(name);
                }
            }
        }
        String result[] = arr.toArray(new String[0]);
        return result;
    }

    /**
     * Clears all attributes from this object, by clearing the map where
     * all attributes are stored.
     */
    public void clear()
    {
        // With no path the whole map is cleared; with a path, only the keys below it.
        clear(_path);
    }

    /**
     * Clear the attributes starting with the given path
     */
    public void clear(String path)
    {
        if (path == null) {
            _attrStore.clear();
        } else {
            // Matches path plus separator, so a key equal to the path itself is kept.
            String prefix = path + _separator;
            // FIXME: Could optimize
            String keys[] =
                _attrStore.keySet().toArray(new String[0]);
            // Looping over a copied key array lets entries be removed from the map during the
            // loop.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].startsWith(prefix)) {
                    _attrStore.remove(keys[i]);
                }
            }
        }
    }

    public boolean isChildStore() {
        return true;
    }

    public void setModelStoreTransform(ModelStoreTransform mst) {
        _transform= mst;
    }

    public ModelStoreTransform getModelStoreTransform() {
        return _transform;
    }
}
