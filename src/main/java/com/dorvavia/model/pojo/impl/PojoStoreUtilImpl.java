/*
 * Converts object graphs to and from a grouped model store, placing each object at a
 * slash-separated path. Storing resolves a model for the object and records its type name under
 * "p.mt". It then copies the basic attributes at that path, recurses into each complex or
 * self-storing attribute at a child path, and records the attribute names under "p.attributes".
 * Loading reverses this: it reads "p.mt" to pick a type, builds an instance, copies basic
 * attributes back, then walks the recorded names and loads complex children from their child
 * paths. Types implementing PojoStoreSupport take over both directions for their subtree.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelInstanceFactory;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelTypeFieldDataProvider;
import com.dorvavia.model.ModelTypePojo;
import com.dorvavia.model.ModelTypeUnknown;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.PojoAsModel;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Holds no instance fields; the Context type parameter is only passed through to PojoStoreSupport
 * implementations.
 */
public class PojoStoreUtilImpl<Context> implements PojoStoreUtil<Context>
{
    /**
     * Store key for the comma-joined names of every attribute written for a node.
     */
    private static final String ATTRIBUTE_TYPE_ATTRIBUTE = "p.attributes";

    /**
     * The logger is named after the PojoStoreUtil interface, not this implementation.
     */
    protected static final String CLASS = PojoStoreUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public String buildPath(String path, String name)
    {
        String newPath;
        
        // A null or empty parent path means the root, so "" with "a" gives "a", while "x" with "a"
        // gives "x/a".
        if (path != null && path.length() > 0) {
            newPath = path + "/" + name;
        }
        else {
            newPath = name;
        }
        
        return newPath;
    }

    
    
    /**
     * 
     * @param domain the model domain for the pojo. If the field has a type
     *            defined it may still not be in the model domain.
     */
    static void copyBasicAttributes(Model source, ModelWrite target, ModelDomain domain)
    {
        ModelType sourceModelType = source.getModelType();
        
        // The array check uses the target's type, while the names and any array size are read from
        // the source.
        String[] names = getAttributeNames(domain, target.getModelType(), source, source.getModelStore());

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            
            // these attributes are calculated by this class
            if ("p.mt".equals(name) || ATTRIBUTE_TYPE_ATTRIBUTE.equals(name))
                continue;

            ModelTypeFieldData f = null;
            
            Object value = source.getAttribute(name);
            
            // No store is passed, so the type comes from the value or the declared attribute type
            // and never from a name written in the store; the result is never null.
            ModelType mt = getModelTypeForAttribute(name, domain, sourceModelType, null, value);

            // Field metadata is only consulted when the source type can supply it; without
            // metadata an attribute counts as writable.
            if (sourceModelType instanceof ModelTypeFieldDataProvider) {
                f = sourceModelType.getModelTypeFieldData(name);
            }
            
            // Only non-null basic values are copied, and only when any field metadata marks them
            // writable, non-static and non-transient.
            if (f == null || (!f.isStatic() && !f.isTransient() && f.isWrite())) {
                if (value != null && mt.isBasic()) {                    
                    // Self-storing types are skipped because storeTreeAtPathInternal writes them
                    // at their own child path instead.
                    if (!(mt instanceof PojoStoreSupport)) {
                        target.setAttribute(name, value);
                    }
                }
            }
        }
    }

    /**
     * Get the model type for an attribute.
     */
    private static ModelType getModelTypeForAttribute(String name, ModelDomain domain,
            ModelType sourceModelType, ModelStorePath store, Object value)
    {
        // Resolution runs from most to least specific: the value's own model type, the domain type
        // registered for the value's class, the declared attribute type, the type name stored at
        // the child path, then a plain basic type.
        if (value instanceof Model) {
            return ((Model) value).getModelType();
        }
        
        ModelType mt = null;
        
        if (value != null) {
            mt = domain.getModelType(value.getClass().getName());
        }
        
        if (mt == null) {
            mt = sourceModelType.getAttributeType(name);
        }
        
        // Only possible when a store is given; the child path joins the store's current path and
        // the name, e.g. current "a" and name "b" gives "a/b", and an unknown stored type name
        // throws IllegalArgumentException.
        if (mt == null && store != null) {
            String path;
            
            if (store._currentPath != null && store._currentPath.length() > 0) {
                path = store._currentPath + "/" + name;
            }
            else {
                path = name;
            }
            
            mt = getTypeOfStoredModelInternal(name, new ModelStorePath(store, path), domain);
        }
        
        // This fallback guarantees a non-null result; a null value yields a basic type for Object.
        if (mt == null) {
            Class klass;
            
            if (value != null) {
                klass = value.getClass();
            }
            else {
                klass = Object.class;
            }
            
            mt = new ModelTypeBasic(domain, klass.getName(), klass);
        }
        
        return mt;
    }
    
    public Model storeTree(Object pojo, ModelStoreGrouped store, ModelDomain domain, Context context)
    {
        // Stores the whole graph at the root path, with this instance building child paths.
        return storeTreeAtPath(pojo, "", store, domain, this, context);
    }
    
    public Model storeTreeAtPath(Object pojo, String path, ModelStoreGrouped store,
            ModelDomain domain, PojoStoreUtil<Context> util, Context context) 
    {
        return storeTreeAtPathInternal(pojo, path, new ModelStorePath(store), domain, util, context);
    }
    
    public Model  storeTreeAtPathInternal(Object pojo, String path, ModelStorePath parentStore,
            ModelDomain domain, PojoStoreUtil<Context> util, Context context)
            
    {
        ModelStorePath store = new ModelStorePath(parentStore, path);
        
        Model model = getModel(pojo, domain);

        ModelType pojoType = model.getModelType();

        // The type name is written first, even for self-storing types, so getTypeOfStoredModel can
        // later tell how to load this node.
        storeType(store, domain, pojoType);
        
        if (pojoType instanceof PojoStoreSupport) {
            PojoStoreSupport<Context> support = (PojoStoreSupport<Context>) pojoType;

            // The support type writes the rest of its subtree itself, so no attribute list is
            // recorded for it here.
            support.store(model, path, store, domain, util, context);

            return model;
        }
        
        // Writes only the basic attributes of this node; complex attributes are handled by the
        // loop below.
        storeSingle(pojo, store, domain);
        
        String[] attributeNames = model.getAttributeNames();
        
        StringBuilder attributes = new StringBuilder();
        String sep = "";

        for (int i = 0; i < attributeNames.length; i++) {            
            String name = attributeNames[i];
            Object value = model.getAttribute(name);            
            ModelType attributeType = getModelTypeForAttribute(name, domain, pojoType, store, value);
            ModelTypeFieldData modelTypeFieldData = pojoType.getModelTypeFieldData(name);

            // Recursion happens for non-null, non-static, non-transient values whose type is
            // complex or self-storing; writability is not checked here, unlike in
            // copyBasicAttributes. With path "a" and name "b" the child lands at "a/b".
            if ((modelTypeFieldData == null || (!modelTypeFieldData.isStatic() && !modelTypeFieldData.isTransient()))
                    && value != null && (attributeType instanceof PojoStoreSupport || !attributeType.isBasic())) {
                storeTreeAtPathInternal(value, util.buildPath(path, name), store, domain, util, context);
            }
            
            // Every attribute name is listed, including basic, null, static and transient ones,
            // e.g. "x,y,child".
            attributes.append(sep).append(name);
            
            sep = ",";
        }

        // we store a list of attributes instead of using keySet to enumerate attributes when we load.
        store.setAttribute(null, ATTRIBUTE_TYPE_ATTRIBUTE, attributes.toString(), null);
        
        return model;
    }
    
    public static ModelType findModelType(Object pojo, ModelDomain domain)
    {
        // Uses the runtime class name, so pojo must be non-null.
        String className = pojo.getClass().getName();
        
        ModelType type = domain.getModelType(className);
        
        if (type == null) {
            // Classes not registered in the domain are loaded by name and turned into bean types.
            type = getTypeForClass(domain, className, type);
        }
        
        if (type == null) {
            throw new IllegalArgumentException("Couldn't find type for " + className);
        }
        
        // Pojo types are replaced by the model type they use when stored.
        if (type instanceof ModelTypePojo) {
            type = ((ModelTypePojo) type).getStoreModelType();
        }
        
        return type;
    }

    public static ModelWrite getModel(Object pojo, ModelDomain domain)
    {
        if (pojo instanceof PojoAsModel) {
            // Wrappers are unwrapped and resolved again, so a wrapped model is treated like the
            // model inside it.
            return getModel(PojoAsModel.unwrapModel((Model) pojo), domain);
        }
        
        ModelWrite model;
        
        if (pojo instanceof ModelWrite) {
            model = (ModelWrite) pojo;
        }
        else {
            // Plain objects need a type that can wrap them or a basic type; anything else is
            // rejected below.
            ModelType type = findModelType(pojo, domain);
   
            if (type instanceof ModelInstanceFactory) {
                ModelInstanceFactory<Object> factory = (ModelInstanceFactory<Object>) type;
                
                model = factory.newModelWrite(pojo);
            }
            else if (type.isBasic()) {
                // This is a basic model, we represent it simply by storing it in a map
                model = new ModelBase(type, new ModelStoreInMap(new HashMap(), ""));
            }
            else {
                throw new IllegalArgumentException("Can't build a model on " + pojo);
            }
        }
        
        return model;
    }
    
    public static void storeSingle(Object pojo, ModelStore store, ModelDomain domain)
    {
        Model sourceModel = getModel(pojo, domain);
        ModelType type = sourceModel.getModelType();
        // The target writes straight into store, using the source model's type.
        ModelWrite targetModel = new ModelBase(type, store);
        
        if (type.isBasic()) {
            // Basic values are written whole under the "value" key with their type; other objects
            // are split into their basic attributes.
            store.setAttribute(null, "value", pojo, type);
        }
        else {
            copyBasicAttributes(sourceModel, targetModel, domain);
        }
    }
    
    private static void storeType(ModelStore store, ModelDomain domain, ModelType type)
    {
        // A static "p.mt" attribute on the type overrides its name as the recorded type name; the
        // value is written with the domain's String type.
        String typeName = (String) type.getStaticAttribute("p.mt");
        if (typeName == null) {
            typeName = type.getName();
        }
        
        
        store.setAttribute(type, "p.mt", typeName,  domain.getModelType(String.class.getName()));
    }

    public Object loadSingle(ModelType type, ModelStore store, ModelDomain domain) throws InstantiationException, IllegalAccessException
    {
        Object pojo;
        
        // Factory types create a fresh instance; if instantiation fails, a store from the domain's
        // factory backs a ModelBase that is exposed through PojoAsModel.unwrapModel.
        if (type instanceof ModelInstanceFactory) {
            try {
                pojo = ((ModelInstanceFactory) type).newInstance();
            }
            catch (InstantiationException e) {
                // This is a pojo model, it is used without backing pojo class,
                // simulate with a basic model directly to modelstore.
                ModelStore ms = domain.getModelStoreFactory().newModelStore(type, null, null);
                Model m = new ModelBase(domain, type, ms);
                pojo = PojoAsModel.unwrapModel(m);
            }
            catch (IllegalAccessException e) {
                // This is a pojo model, it is used without backing pojo class,
                // simulate with a basic model directly to modelstore.
                ModelStore ms = domain.getModelStoreFactory().newModelStore(type, null, null);
                Model m = new ModelBase(domain, type, ms);
                pojo = PojoAsModel.unwrapModel(m);
            }
        }
        else if (type.isBasic()) {
            // Basic values are read back from the "value" key that storeSingle writes.
            pojo = store.getAttribute(type, "value", type); 
        }
        else {
            // Other complex types get a ModelBase over an in-memory map.
            pojo = new ModelBase(type, new ModelStoreInMap());
        }
        
        if (!type.isBasic()) {
            // copyData fills the basic attributes and may return the bean behind the model rather
            // than pojo itself.
            pojo = copyData(store, pojo, domain);
        }

        return pojo;
    }

    public ModelType getTypeOfStoredModel(String path, ModelStore store, ModelDomain domain)
    {
        return getTypeOfStoredModelInternal(path, store, domain);
    }
    
    private static ModelType getTypeOfStoredModelInternal(String path, ModelStore store, ModelDomain domain)
    {
        // The path argument is used only in the error message; the type name is read from store as
        // it stands.
        String modelTypeName = (String) store.getAttribute(null, "p.mt", domain.getModelType(String.class.getName()));

        // No type name means nothing was stored at this node, which loadTreeAtPath turns into a
        // null result.
        if (modelTypeName == null) {
            return null;
        }

        ModelType type = domain.getModelType(modelTypeName);
        
        if (type == null) {
            type = getTypeForClass(domain, modelTypeName, type);
        }
        
        if (type == null) {
            throw new IllegalArgumentException(
                    String.format(
                            "Unknown model type \"%s\" found at \"%s\", maybe the model type definition hasn't been imported?",
                            modelTypeName, path));
        }
        
        return type;
    }

    private static ModelType getTypeForClass(ModelDomain domain, String modelTypeName, ModelType type)
    {
        try {
            // Loads and initialises the class through the context class loader; on
            // ClassNotFoundException the incoming type is returned unchanged, and callers pass
            // null.
            Class<?> beanClass = Class.forName(modelTypeName, true, Thread.currentThread().getContextClassLoader());
            
            type = domain.getOrCreateModelTypeBean(beanClass, true);
        }
        catch (ClassNotFoundException e) {
            // the next block will throw an exception
        }
        return type;
    }
    
    public static Object copyData(ModelStore store, Object pojo, ModelDomain domain)
    {
        ModelWrite targetModel = getModel(pojo, domain);
        ModelType type = targetModel.getModelType();
        // The source reads the store through the target's type, so attribute names and types
        // follow the object being filled.
        Model sourceModel = new ModelBase(type, store);
                        
        copyBasicAttributes(sourceModel, targetModel, domain);

        return unwrapPojo(pojo, targetModel);
    }

    private static Object unwrapPojo(Object pojo, ModelWrite targetModel)
    {
        Object bean = ModelPathUtil.getBean(targetModel);
        
        // The original object is returned when it was itself the model or no bean is behind the
        // model; otherwise the bean is returned.
        if (targetModel == pojo || bean == null) {
            return pojo;
        }
        else {        
            return bean;
        }
    }

    public Object loadTree(ModelStoreGrouped store, ModelDomain domain, Context context) throws InstantiationException, IllegalAccessException
    {
        // Loads from the root with no expected type.
        return loadTreeAtPath("", new ModelStorePath(store), domain, this, null, context);
    }

    public Object loadTreeAtPath(String path, ModelStorePath parentStore, ModelDomain domain, PojoStoreUtil<Context> util, ModelType desiredType, Context context)
            throws InstantiationException, IllegalAccessException
    {
        ModelStorePath store = new ModelStorePath(parentStore, path);
                
        // Reads the type name written by storeType; a node without one loads as null.
        ModelType type = getTypeOfStoredModel(path, store, domain);

        if (type == null) {
            return null;
        }

        if (type instanceof PojoStoreSupport) {            
            PojoStoreSupport<Context> support = (PojoStoreSupport<Context>) type;

            // The support type reads its whole subtree itself, mirroring how it was stored.
            return support.load(path, store, domain, util, context);
        }
        
        // Builds the instance and copies its basic attributes; the loop below fills the complex
        // ones.
        Object pojo = loadSingle(type, store, domain);
        
        // A basic node with no stored value ends here.
        if (pojo == null) {
            return pojo;
        }
        
        ModelWrite targetModel = getModel(pojo, domain);
        ModelType pojoType = targetModel.getModelType();
        // The source reads the stored node through the type of the instance just created.
        ModelWrite sourceModel = new ModelBase(domain, pojoType, store);
        
        String attributes = (String) store.getAttribute(null, ATTRIBUTE_TYPE_ATTRIBUTE, null);
        
        String[] attributeNames;
        
        if (attributes == null) {
            // Without a recorded list the names are taken from the source model, with arrays
            // expanded to "size" plus their indexes.
            attributeNames = getAttributeNames(domain, pojoType, sourceModel, store);
        } 
        else {
            attributeNames = attributes.split(",");
        }

        for (int i = 0; i < attributeNames.length; i++) {
            String name = attributeNames[i];
            Object value = sourceModel.getAttribute(name);
            ModelTypeFieldData fieldData = targetModel.getModelType().getModelTypeFieldData(name);

            // Transient or read-only fields are skipped; fields without metadata are still loaded.
            if (fieldData != null && (fieldData.isTransient() || !fieldData.isWrite())) {
                continue;
            }
            
            ModelType attributeType = getModelTypeForAttribute(name, domain, pojoType, store,
                    value);

            boolean writtenWasUnknown = false;
            
            // When the stored type is unknown, the type the parent expected for this node is tried
            // instead.
            if (attributeType instanceof ModelTypeUnknown && desiredType != null) {
                attributeType = getModelTypeForAttribute(name, domain, desiredType, store, value);
                
                writtenWasUnknown = true;
            }
            
            String childPath = util.buildPath(path, name);
            
            // Complex and self-storing children are loaded recursively with their resolved type as
            // the expected type, e.g. path "a" and name "b" load from "a/b".
            if (!attributeType.isBasic() || attributeType instanceof PojoStoreSupport) {
                Object child = loadTreeAtPath(childPath, store, domain, util, attributeType, context);
                
                targetModel.setAttribute(name, child);
            }
            else if (writtenWasUnknown && value == null) {
                store.setPath(childPath);
                
                ModelType childType = getTypeOfStoredModel(childPath, store, domain);
                
                Object child = null;
                
                if (childType != null) {
                    child = loadSingle(childType, store, domain);
                }
                
                targetModel.setAttribute(name,  child);
                
                // The store is moved back to this node's path so later attributes read from the
                // right place.
                store.setPath(path);
            }
        }
        
        // Returns the bean behind the filled model when there is one, otherwise the loaded object.
        return unwrapPojo(pojo, targetModel);
    }

    /**
     * For arrays of size 2, this will return ["size", "0", "1"].
     */
    private static String[] getAttributeNames(ModelDomain domain, ModelType pojoType, Model source, ModelStore modelStore)
    {
        String[] attributeNames;
        
        // Arrays have no fixed attribute list, so names are built from the element count.
        if (pojoType.isArray()) {
            // We need to handle array types specially. It would be nice if the
            // model store could hold, say "1-100" for a list instead. But currently this is not the case,
            // we store each list item separately and read them individually.
        
            Object sizeFromSource = source.getAttribute("size");
            
            Integer size;
            
            // A size already present on the source wins; otherwise it is read from the model store
            // as an int.
            if (sizeFromSource instanceof Integer) {
                size = (Integer) sizeFromSource;
            }
            else {
                size =  (Integer) source.getModelStore().getAttribute(pojoType, "size", domain.getModelType(int.class.getName()));
            }
            
            if (size != null) {
                attributeNames = new String[size + 1];
                attributeNames[0] = "size";
                
                for (int i = 0; i < size; i ++) {
                    attributeNames[i + 1] = String.valueOf(i);
                }
            }
            else {
                // Without a known size the array has no attributes at all.
                attributeNames = new String[0];
            }
        }
        else {
            // Non-array types use whatever names the source model reports.
            attributeNames = source.getAttributeNames();
        }
        return attributeNames;
    }    
}
