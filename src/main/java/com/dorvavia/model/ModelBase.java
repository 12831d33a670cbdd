package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A ModelBase stores a map of attributes + an optional ModelType
 * implementation which defines where the keys and values of the map should be stored.
 * A ModelBase is also a Map. 
 */
@PublicApi
public class ModelBase
    extends HashMap
    implements ModelWrite
{
    /**
     * A shared ModelDomain for untyped models
     */
    private static ModelDomain UNTYPED_DOMAIN = 
       new ModelDomainBase ("Untyped", true);

    protected ModelType _modelType;
    protected ModelDomain _modelDomain;
    protected ModelStore _modelStore;
    protected String _separatorChar;
    protected HashMap _isFixed;
    protected Object _id;
    protected String _path;
    protected HashMap _children; 
    protected String[] _attrNames;
    
    public ModelBase(ModelDomain domain, Map map)
    {
        this(domain, null, new ModelStoreInMap(map));
    }

    public ModelBase(ModelDomain modelDomain, ModelType type)
    {
        this(modelDomain, type, new ModelStoreInMap());
    }

      
    public ModelBase(ModelDomain modelDomain)
    {
        this(modelDomain, null, new ModelStoreInMap());
    }
    
    public ModelBase()
    {
        this(UNTYPED_DOMAIN, null, new ModelStoreInMap());
    }
    
    public ModelBase(ModelType type, ModelStore store)
    {
        this(null, type, store);
    }

    public ModelBase(ModelDomain md, 
                     ModelType mt, 
                     ModelStore ms)
    {
        this(md, mt, ms, "/");
    }

    public ModelBase(ModelDomain md, 
                      ModelType mt, 
                      ModelStore ms, String separatorChar)
    {
        _modelDomain = md;
        _modelType = mt;
        _modelStore = ms;
        _separatorChar = separatorChar;
        _children = new HashMap();
        _isFixed = new HashMap();
        create(this, this);
    }
    
    /**
     * Create a model that shares domain, type, store, id and path with the
     * passed in model. Children and separator are shared too if the passed
     * in model is a ModelBase.
     */
    public ModelBase (Model m)
    {
        this (m.getModelDomain(),
              m.getModelType(),
              m.getModelStore());

        setId (m.getId());
        setPath (m.getPath());

        // The children map is shared by reference, so setChild on either model changes both.
        if (m instanceof ModelBase)
        {
            ModelBase mb = (ModelBase)m;
            _children = mb._children;
            _separatorChar = mb._separatorChar;
        }

        _attrNames = null;
        create(this, this);
    }

    /**
     * Derived from id and path first. For example id "a" (hash 97) and no path gives 98; no id and
     * path "p" (hash 112) gives 0 * 17 + 112 + 1 = 113.
     */
    public int hashCode() {
        int code = 0;
        Object id = getId();
        if (id != null)
            code = id.hashCode() + 1;
        Object path = getPath();
        if (path != null)
            code = code * 17 + path.hashCode() + 1;
        // Store and type are used only when neither id nor path contributed.
        if (code == 0)
        {
            if (_modelStore != null)
                code = _modelStore.hashCode() + 1;
            if (_modelType != null)
                code = code * 0xff + _modelType.hashCode() + 1;
        }
        // With nothing else set, falls back to the HashMap hash of the stored entries.
        if (code == 0)
            code = super.hashCode();
        return code;
    }

    public boolean equals(Object o) {
        if(!(o instanceof Model))
            return false;
        // Two models count as equal whenever their hash codes match; nothing else is compared.
        int hc = o.hashCode();
        return hc == hashCode();
    }

    public void setId(Object id)
    {
        _id = id;
    }
    
    public Object getId()
    {
        return _id;
    }
   
    public void setPath(String path)
    {
        _path = path;
    }
    
    public String getPath()
    {
        return _path;
    }
    
    public String getSeparatorChar()
    {
        return _separatorChar;
    }
    
    protected static void create(ModelBase mb, Model model)
    {
        // Puts each attribute name into the underlying HashMap so keySet, size and containsKey see
        // it. get replaces the stored value through fixValue unless the key is marked in _isFixed.
        String[] attrNames = model.getAttributeNames();
        for (int i=0; attrNames != null && i < attrNames.length; i++)
        {
            String key = attrNames[i];
            Object value = "jhsdgfywgfbcwwhucbwvreocvcvcgwyefgweghlc wekljfweydgqwudfyweashdg";
            mb.putSuper(key, value);
        }
    }
    
    /**
     * Writes the HashMap directly, bypassing put and therefore setAttribute.
     */
    protected void putSuper(String key, Object v)
    {
        super.put(key, v); // put field in map. fixValue handles nested cases
    }    
    
    public String toString()
    {
        if (_modelType != null)
            return _modelType.toString(this) + 
                (_modelStore!=null?",ModelStore=" + _modelStore.getClass().getName():"");
        else
            return ModelUtil.toString(this,false) +
                (_modelStore!=null?",ModelStore=" + _modelStore.getClass().getName():"");
    }
    
    /**
     * Get current ModelType or null for a non-typed model.
     */
    public ModelType getModelType()
    {
        return _modelType;
    }
    
    /**
     * Set current ModelType to attach or remove ModelType for a
     * Model. If model does not already contain type information when
     * created it is possible to attach or remove ModelType to Model on
     * the fly. This will change behaviour for the Model because
     * attribute names & values will be read/written from/to new
     * source. It is possible to call setModelType multiple times on a
     * Model as long as data source (ModelStore) does not change.
     */
    public void setModelType(ModelType modelType)
    {
        _modelType = modelType;
        create(this, this);
    }

    public ModelStore getModelStore()
    {
        return _modelStore;
    }
    
    public ModelDomain getModelDomain()
    {
        if (_modelDomain != null)
            return _modelDomain;
        if (_modelType != null)
            return _modelType.getModelDomain();
        return null;
    }
    
    protected ModelWrite getModelMeta()
    {
        return null;
    }

    public String[] getAttributeNames()
    {
        // A non-map type alone decides the names. Otherwise names come from the store and
        // children, and null is returned when there is no store.
        if (_modelType != null && !(_modelType instanceof ModelTypeMap))
            return _modelType.getAttributeNames();
        if (_modelStore != null)
        {
            String[] storeNames = null;

            // cached names
            if (_attrNames != null)
                return _attrNames;

            // The path selects a group only for a grouped store; other stores that are not
            // ModelAttributeList contribute no names here.
            if (_path != null && _modelStore instanceof ModelStoreGrouped)
                storeNames = ((ModelStoreGrouped)_modelStore).getAttributeNames(_path);
            else if (_modelStore instanceof ModelAttributeList)
                storeNames = ((ModelAttributeList)_modelStore).getAttributeNames();
            
            // Store names keep their first-seen order and are deduplicated; children not already
            // named are appended after them.
            HashSet names = new HashSet();
            /* attribute names returned from ModelStore in order */
            Vector namesInOrder = new Vector();
            for (int i=0; storeNames != null && i < storeNames.length; i++)
            {
                String s = storeNames[i];

                if (!names.contains(s))
                {
                    names.add(s);
                    namesInOrder.add(s);
                }
            }
            
            /* add names of locally set children in the end */
            String[] chNames = (String[])_children.keySet().toArray(new String[0]);
            for (int i=0; i < chNames.length; i++)
            {
                String s = chNames[i];

                if (!names.contains(s))
                {
                    names.add(s);
                    namesInOrder.add(s);
                }
            }
            // Cached until setAttribute or setChild clears _attrNames.
            _attrNames = (String[])namesInOrder.toArray(new String[0]);
            return _attrNames;
        }
        return null;
    }
    
    public Object getAttribute(String name)
    {
        // A type takes precedence over store and children.
        if (_modelType != null)
            return _modelType.getAttribute(this, _path, name);
        if (_modelStore != null)
        {
            Object obj = null;
            if (_modelStore instanceof ModelStoreGrouped &&
                _path != null)
                obj = ((ModelStoreGrouped)_modelStore).getAttribute(null, _path, name, null);
            else 
                obj = _modelStore.getAttribute(null, name, null);
            
            // The store wins over a child of the same name; children are read only when the store
            // returns null.
            if (obj != null)
                return obj;
        }
        
        return getChild(name);
    }

    public void setAttribute(String name, Object value)
    {
        if (_modelType != null)
        {
            // Only names under ModelTypeMap can change, so only then is the name cache dropped.
            _modelType.setAttribute(this, _path, name, value);
            // only ModelTypeMap can have attribute names changed
            if (_modelType instanceof ModelTypeMap)
                _attrNames = null; 
        }
        else
        {
            Object oldValue = _children.get(name);

            /**
               Keep field as child if new value is null ("unset") or if
               the old child value is a DynamicEval. Make sure that
               Models, LazyEvals & DynamicEvals are always handled as
               links and not wrapped as data. 
            */
            if (value == null ||
                ((oldValue != null) &&
                    (oldValue instanceof DynamicEval)) ||
                (value instanceof LazyEval) || 
                (value instanceof DynamicEval) ||
                (value instanceof Model))
            {
                setChild(name, value);
                
                if (value != null)
                    return;
            }
            
            // Without type and store there is nowhere to put a value.
            if (_modelStore == null)
            {
                throw new RuntimeException(
                                           "setAttribute has neither type nor store");
            }
            
            if (_modelStore instanceof ModelStoreGrouped &&
                _path != null)
                ((ModelStoreGrouped)_modelStore).setAttribute(null, _path, name, value, null);
            else
                _modelStore.setAttribute(null, name, value, null);

            // names are re-read from store
            _attrNames = null;
        }
        
        // Keeps the key in the Map view even when only the store holds the value.
        super.put(name, "jhsdgfywgfbcwwhucbwvreocvcvcgwyefgweghlc wekljfweydgqwudfyweashdg");

        // IMPORTANT: Have to forget possible fixed Map value so that changed value becomes visible in "Map world"...
        _isFixed.remove(name);
    }
    
    // Sets a value as a named child that is kept outside the model store.
    public void setChild(String name, Object m)
    {
        Object oldValue = _children.get(name);
        // An existing DynamicEval receives the new value, even null, instead of being replaced or
        // removed.
        if (oldValue != null && oldValue instanceof DynamicEval)
            ((DynamicEval)oldValue).set(m); 
        else if (m != null)
            _children.put(name, m);
        else
            _children.remove(name);
        
        super.put(name, "jhsdgfywgfbcwwhucbwvreocvcvcgwyefgweghlc wekljfweydgqwudfyweashdg");
        _isFixed.remove(name);
        if (_modelType == null || _modelType instanceof ModelTypeMap)
            _attrNames = null;    


        // A child ModelBase on the very same store instance with no path adopts the name as its
        // path. Reads on a grouped store then go to that group.
        if (m instanceof ModelBase)
        {
            ModelBase mb = (ModelBase)m;
            
            ModelStore childModelStore = mb.getModelStore();
            
            if (childModelStore == _modelStore && 
                mb.getPath() == null)
                mb.setPath(name);
        }
    }
    
    public Object getChild(String name)
    {
        Object orig = _children.get(name);
        Object v = orig;
        
        if (v instanceof Model)
            return v;
        else if (v instanceof LazyEval)
        {
            v = ((LazyEval)v).get();

            if (v instanceof Model)
                return v;
    
            // The result is written through setAttribute, and the child is dropped so later reads
            // come from the store.
            if (((LazyEval)orig).isRememberEvalValue())
            {
                setAttribute (name, v); // update store
                _children.remove(name); // only cache
            }
            
            return v;
        }
        else if (v instanceof DynamicEval)
        {
            v = ((DynamicEval)v).get();
            return v;
        }
        else
            return v;
    }
    
    /**
       Try to return a Model from key or throw ClassCast exception. If
       getChild returns a result that is not null and cannot be
       cast to a Model (=error) we raise the exception.
       
       If getChild returns null the result is null.
    */
    public Model getModel(String name)
        throws ClassCastException
    {
        Object obj = getChild(name);
        if (obj == null)
            return null;
        
        if (obj instanceof Model)
            return (Model)obj;
        else if (Proxy.isProxyClass(obj.getClass()))
        {
            InvocationHandler h = Proxy.getInvocationHandler(obj);
            if (h instanceof BeanProxyOnModel)
            {
                BeanProxyOnModel bpom = (BeanProxyOnModel)h;
                return bpom.getModel();
            }
        }
        return (Model)obj; // raises ClassCastException
    }
    
    // === Convenience methods that can be used on both Model & Map  ====

    public Object getFromPath(String path)
    {
        return ModelPathUtil.get(this, path, getSeparatorChar());
    }
    
    public Object set(String path, Object value)
    {
        return ModelPathUtil.set(this, path, getSeparatorChar(), value);
    }
    
    //=========================================================================
    // Map implementation. ModelBase can be used as a Map, like HashMap but
    // augmented by model type and store functionality
    //=========================================================================
    public Object get(Object key)
    {
        Object v = super.get(key); // lookup field once
        
        // no field in Map view and no attribute names: ask the model directly
        if (v == null && getAttributeNames() == null && key instanceof String ) 
            v = getAttribute((String)key); 

        boolean isLazyEval = false;
        if (v != null && v instanceof LazyEval)
        {
            LazyEval lv = (LazyEval)v;
            if (lv.isRememberEvalValue())
                isLazyEval = true;
        }
        
        // Keys marked in _isFixed already hold their final value and skip fixValue.
        if (v != null && _isFixed.get(key) == null)
        {
            // Eval child value and transform it for the Map view if needed.
            Object v2 = ModelAsMap.fixValue(key, v, this);
            if (v2 != v)
                v = v2;
            
            // only remember values of LazyEvals that want their value remembered
            if (isLazyEval)
            {
                _isFixed.put(key, Boolean.TRUE);
                super.put(key, v);
            }
        }

        return v;
    }

    public Object put(Object key, Object value)
    {
        // Only String keys are accepted, since they become attribute names.
        if (! (key instanceof String))
            throw new RuntimeException("key must be String");
        
        // Returns what the HashMap held before, not a value resolved through fixValue.
        Object prevValue = super.get(key);
        setAttribute((String)key, value);
        return prevValue;
    }

    /**
       Builds entries over the keys of the Map view. The raw values are
       wrapped together with this model so that lazy values can be
       resolved through it.
    */
    public Set entrySet()
    {
        // A new set is built on each call; changing it does not change the model.
        HashSet set = new HashSet();
        Iterator i = super.keySet().iterator();
        while (i.hasNext())
        {
            Object key = i.next();
            Object value = super.get(key);
            MapEntryModelWrapperAndLazyAware entry = new MapEntryModelWrapperAndLazyAware(key,value,this);
            set.add(entry);
        }
        return set;
    }
    
    /**
       Forces evaluation of all values through get before checking.
    */
    public boolean containsValue(Object value)
    {
        // values() runs get on every key so the check is made against the resolved values.
        return values().contains(value);
    }

    /**
       Forces evaluation of all values through get before returning them.
    */
    public Collection values()
    {
        Vector vals = new Vector();
        Iterator i = super.keySet().iterator();
        while (i.hasNext())
        {
            Object key = i.next();
            // get resolves the value and writes remembered LazyEval results back into the
            // HashMap.
            vals.add(this.get(key));
        }
        return vals;
    }

}
