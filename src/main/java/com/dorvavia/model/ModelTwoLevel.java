/*
 * Presents named child models as the attributes: reading an unknown name creates and registers an
 * empty child, and direct writes are refused. Children share this model's store and id and take
 * their name as their path.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashSet;
import java.util.Map;

/**
 * Have both key-value *and* nested Model (only two levels supported!!). Children
 * are created through getAttribute(name) only.
 * 
 */
@PublicApi
public class ModelTwoLevel extends ModelBase {
    protected HashSet _childrenNames = new HashSet();
    protected ModelType _childModelType;

    public ModelTwoLevel(ModelDomain domain, ModelType mt, ModelStoreGrouped ms) {
        super(domain, mt, ms);

        // Every child gets this one map type; the parent gets a map type only if none was passed.
        _childModelType = new ModelTypeMap(domain, Map.class.getName(), false, true);

        if (_modelType == null) {
            _modelType = new ModelTypeMap(domain, Map.class.getName(), false, false);
        }
    }

    public String[] getAttributeNames() {
        // A null set marks the cached names as stale; it is rebuilt from the keys of _children on
        // the next call.
        if (_childrenNames == null) {
            _childrenNames = new HashSet();

            String[] children = (String[]) _children.keySet().toArray(new String[0]);

            for (int i = 0; i < children.length; ++i) {
                _childrenNames.add(children[i]);
            }
        }
        return (String[]) _childrenNames.toArray(new String[0]);
    }

    public Object getAttribute(String name) {
        Object ch = getChild(name);
        if (ch != null) {
            return ch;
        }

        // The new child shares this model's store, and the name cache is reset so the next
        // getAttributeNames lists it.
        ModelBase sub = new ModelBase(getModelDomain(), _childModelType, getModelStore());

        sub.setId(this.getId());
        sub.setPath(name);

        _children.put(name, sub);
        _childrenNames = null;

        return sub;
    }

    public void setAttribute(String name, Object value) {
        // Children come only from getAttribute, so every write is refused.
        throw new RuntimeException("ModelTwoLevel create children with getAtribute(name) only");
    }

}
