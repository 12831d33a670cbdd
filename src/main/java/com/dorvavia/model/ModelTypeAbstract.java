package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A basic ModelType implementation; this class should be extended when
 * implementing a special ModelType.
 * 
 */
@PublicApi
public abstract class ModelTypeAbstract implements ModelType, ModelTypeXMLSupport {

    /**
     * Static, so it is shared by every subclass and built only once, with the domain and class
     * name of the first instance whose getModelTypeAsModel runs.
     */
    protected static ModelTypeCompound _abstractModelType = null;

    public final static String ATTR_MODELTYPENAME = "typeName";
    public final static String ATTR_TYPECLASS = "typeClass";

    public final static String TAG_MODELTYPENAME = "typeName";
    public static final String TAG_TYPECLASS = "typeClass";
    public static final String TAG_GENERATORTYPENAME = "generator";

    protected static int _counter = 0;

    protected transient ModelDomain _domain;

    protected static transient String[] _emptySet = new String[0];

    protected String _name;
    protected String _description;
    protected HashMap _staticAttributes = new HashMap();
    /**
     * Used by buildPath(base, name) to join path segments.
     */
    protected String _separatorChar = "/";

    /**
     * If true and value instance of Model, the actual type of value is checked
     * in setAttribute.
     */
    protected boolean _strictType = false;

    protected boolean _extendableStore = true;

    public ModelTypeAbstract(ModelDomain domain, String name) {
        setModelDomain(domain);
        setName(name);
    }

    protected static Class getClass(String className) throws ClassNotFoundException {
        // Loads through the current thread's context class loader and initializes the class.
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    public void setName(String name) {
        _name = name;
    }

    public void setModelDomain(ModelDomain domain) {
        _domain = domain;
    }

    public String toString() {
        return toString(null);
    }

    public String toString(Object o) {
        return getName() + "{" + (o == null ? "null" : o.getClass().getName()) + "}";
    }

    /**
     * Fulfills equals contract by comparing names
     */
    public boolean equals(Object o) {
        if (!(o instanceof ModelType)) {
            return false;
        }

        ModelType mtb = (ModelType) o;

        // Unnamed types fall back to identity. Named types are equal when the names and the basic,
        // compound, array and reference flags all match.
        if (_name == null) {
            return super.equals(o);
        }

        if (!_name.equals(mtb.getName())) {
            return false;
        }

        if (isBasic() != mtb.isBasic()) {
            return false;
        }

        if (isCompound() != mtb.isCompound()) {
            return false;
        }

        if (isArray() != mtb.isArray()) {
            return false;
        }

        if (isReference() != mtb.isReference()) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return _name == null ? super.hashCode() : _name.hashCode();
    }

    public void setStrictType(boolean strictType) {
        _strictType = strictType;
    }

    public boolean getStrictType() {
        return _strictType;
    }

    public ModelDomain getModelDomain() {
        return _domain;
    }

    public String getName() {
        return _name;
    }

    public Object getStaticAttribute(String name) {
        return _staticAttributes.get(name);
    }

    public void setStaticAttribute(String name, Object value) {
        _staticAttributes.put(name, value);

    }

    public boolean isBasic() {
        return false;
    }

    public boolean isCompound() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public ModelType getArrayType() {
        return null;
    }

    public boolean isReference() {
        return false;
    }

    public ModelType getReferenceType() {
        return null;
    }

    public String[] getAttributeNames() {
        return _emptySet;
    }

    /**
     * @param name
     *            attribute name
     */
    public ModelType getAttributeType(String name) {
        return null;
    }

    protected String buildPath(String base, String name) {
        return buildPath(base, name, _separatorChar);
    }

    /**
     * ("", "x") gives "x"; (null, null) gives ""; ("a", "b", "/") gives "a/b". A non-empty base
     * with a null name gives "a/null" through string concatenation.
     */
    public static String buildPath(String base, String name, String separatorChar) {
        if (base == null || base.length() == 0) {
            if (name != null) {
                return name;
            } else {
                return "";
            }
        } else {
            return base + separatorChar + name;
        }
    }

    /**
     * Creates a new ModelWrite instance. Note that create instances of basic
     * types is not possible, and might result in an exception or null as
     * return (depending on ModelType implementation).
     */
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory) {
        return newInstance(modelStoreFactory, "", null);
    }

    /**
     * Creates a new ModelWrite instance. Note that create instances of basic
     * types is not possible, and might result in an exception or null as
     * return (depending on ModelType implementation).
     */
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name,
            ModelStore myStore) {

        // Basic types have no model instances, so null is returned.
        if (isBasic()) {
            return null;
        }

        ModelStore ms;
        // The store is created first, because the new model is bound to it.
        ms = modelStoreFactory.newModelStore(this, name, myStore);

        ModelWrite m = modelStoreFactory.newModelWrite(this, ms, name);

        return m;
    }

    /**
     * Checks if this ModelType supports import/export to String. The default
     * implementation return false.
     */
    public boolean hasStringExportImportSupport() {
        return false;

    }

    /**
     * Imports data from an local-independent String-formatted source. The
     * default implementation return null.
     */
    public Object importFromString(String value) {
        return null;
    }

    /**
     * Exports attribute to a local-independent String format The default
     * implementation return null..
     */
    public String exportToString(Object value) {
        return null;
    }

    public Object getAttribute(Model m, String name) {
        return getAttribute(m, null, name);
    }

    public Object getAttribute(Model m, String groupName, String name) {
        ModelStore ms = m.getModelStore();

        if (ms != null) {
            Object v = null;

            ModelType valueType = getAttributeType(name);

            // A group is used only when the store supports groups and a group name is given;
            // otherwise the plain lookup runs.
            if (ms instanceof ModelStoreGrouped && groupName != null) {
                v = ((ModelStoreGrouped) ms)
                        .getAttribute(this, groupName, name, valueType);
            } else {
                v = ms.getAttribute(this, name, valueType);
            }

            if (v != null) {
                return v;
            }

            // A stored value always wins. The static attribute serves only as a default when the
            // store has nothing.
            v = getStaticAttribute(name);

            return v;

        } else {
            // A model without a store cannot be read through its type.
            throw new RuntimeException("getAttribute has no ModelStore");
        }
    }

    protected void checkType(ModelType mt, String name, Object value) throws RuntimeException {

        // Skip the check when the attribute type is unknown or is a non-strict ModelTypeAbstract.
        if (mt == null)
            return;

        if (mt instanceof ModelTypeAbstract) {

            /** no strict type => skip type checking */
            if (!((ModelTypeAbstract) mt)._strictType)
                return;
        }

        // Only Model values can make this throw: the value's type must exist and be equal by
        // equals().
        if (value instanceof Model) {
            Model valueModel = (Model) value;
            ModelType valueModelType = valueModel.getModelType();

            if (valueModelType == null) {
                throw new RuntimeException("Type mismatch: attribute " + name + " has type " + mt + " but value has unknown type");
            } else if (!mt.equals(valueModelType)) {
                throw new RuntimeException("Type mismatch: attribute " + name + " has type " + mt + " but value is of type " + valueModelType);
            }

        } else if (mt instanceof ModelTypeBasic) {

            if (((ModelTypeBasic) mt).equalsBasic(value)) {
                return;
            }

        }

    }

    public abstract void setAttribute(Model parent, String name, Object value);

    public abstract void setAttribute(Model parent, String groupName, String name,
            Object value);

    /**
     * Evaluates a path and returns the attribute the path specifies.
     * 
     * @param rootModel
     *            the start of the path
     */
    public Object parsePath(Model rootModel, String path) {

        // The whole path is handed to the root model in one getAttribute call.
        Object obj = rootModel.getAttribute(path);

        return obj;
    }

    /**
     * toXML - Dump storable Java objects of this ModelType to XML tags
     * 
     * @param data
     *            Storable Java object to dump
     */

    public Element toXML(Object data, String name, Document doc) {
        return toXML(data, name, doc, new ModelToXmlSettings());
    }

    /**
     * toXML - Dump storable Java objects of this ModelType to XML tags
     * 
     * @param data
     *            Storable Java object to dump
     */
    public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings) {
        Element attr = doc.createElement(name);

        // A null settings object behaves like the default settings.
        if(settings == null) {
            settings = new ModelToXmlSettings();            
        }
        
        // The element carries type information only; the data itself is not written here.
        ModelXMLUtil.addTypeInfo(this, attr,
                settings.includeTypeNames(),
                settings.includeTypeClass());
        return attr;
    }

    /**
     * Create Java objects from XML tags.
     * 
     * @param child
     *            XML Element for an attribute
     * @param thisModel
     *            model for looking up types
     */
    public abstract Object fromXML(Element child, ModelWrite thisModel, ModelDomain domain,
            ModelStoreFactory modelStoreFactory, Map currentChildren);

    public static void setGeneratorAttribute(ModelWrite m, Class cl) {
        m.setAttribute(ModelTypeAbstract.TAG_GENERATORTYPENAME, cl.getName());
    }

    static void addStandardAttributes(ModelTypeCompound mt) {
        ModelType stringType;
        // Requires the domain to provide a model type for String, which all three attributes use.
        stringType = mt.getModelDomain().getModelType(String.class.getName()); 
        
        long modifiers = 3L;
        
        mt.addAttribute(TAG_MODELTYPENAME, stringType, modifiers,
                "Name of ModelType");
        mt.addAttribute(TAG_TYPECLASS, stringType, modifiers,
                "ModelType class this ModelType belongs to");
        mt.addAttribute(TAG_GENERATORTYPENAME, stringType, modifiers,
                "Class generating Model description for this ModelType");
    }

    static void setStandardAttributes(ModelWrite m, String typeName,
            String typeClass, Class generatorClass) {
        m.setAttribute(TAG_MODELTYPENAME, typeName);
        m.setAttribute(TAG_TYPECLASS, typeClass);
        setGeneratorAttribute(m, generatorClass);
    }

    public Model getModelTypeAsModel() {
        synchronized (getClass()) {
            // Built on first use and reused for every later call.
            if (_abstractModelType == null) {
                _abstractModelType = new ModelTypeCompound(getModelDomain(),
                        getClass().getName());
                addStandardAttributes(_abstractModelType);
            }
        }

        // Each call returns a new model holding this type's name, "abstract" as type class and
        // ModelTypeAbstract as generator.
        ModelWrite m = new ModelBase(getModelDomain(), _abstractModelType);
        setStandardAttributes(m, getName(), "abstract",
                ModelTypeAbstract.class);
        return m;
    }

    public abstract ModelType createModelTypeFromModel(Model typeModel)
            throws Exception;

    public ModelTypeFieldData getModelTypeFieldData(String name) {
        return null;
    }
}
