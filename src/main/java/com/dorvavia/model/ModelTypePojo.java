/*
 * Describes a Java bean class as a compound model type by reflecting over the public methods and
 * fields of the bean class or of given public interfaces. Getters, setters and public fields
 * become attributes, and their Field and Method objects are kept for later access by name.
 * Construction also records static attributes for the bean class name, the interface list and the
 * storing type's name. It then picks a store type: a separate ModelTypePojo built from the store
 * interfaces, or this type itself. getModelTypeAsModel and createModelTypeFromModel convert the
 * type to and from a describing model, with interface lists kept as comma-separated class names.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * A ModelType for accessing and storing pojos in an CM or other store with ModelStore.
 */
@PublicApi
public class ModelTypePojo
    extends ModelTypeCompound
    implements ModelInstanceFactory<Object>
{
    protected final static String CLASS=ModelTypePojo.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Names of static attributes set on the type itself during construction.
     */
    public final static String BEANCLASSNAME = "p.beanClass";
    public final static String PUBLICINTERFACENAMES = "p.publicInterfaces";
    public final static String STOREINTERFACENAMES = "p.storeInterfaces";
    public final static String DECLAREDONLY = "p.declaredOnly";

    /**
     * Attribute names on the describing model written by getModelTypeAsModel and read back by
     * createModelTypeFromModel.
     */
    public final static String ATTR_BEANCLASSNAME = "beanClass";
    public final static String ATTR_PUBLICINTERFACENAMES = "publicInterfaces";
    public final static String ATTR_STOREINTERFACENAMES = "storeInterfaces";
    public final static String ATTR_DECLAREDONLY = "declaredOnly";

    /**
     * Static attribute on the store type that carries the name of the type it stores.
     */
    public final static String MODELTYPEATTRIBUTE = "p.mt";

    /**
     * Accessors keyed by attribute name, filled while attributes are scanned; a later registration
     * under the same name replaces the earlier one.
     */
    HashMap<String, Field> _attributeFields = new HashMap<String, Field>();
    HashMap<String, Method> _attributeSetMethods = new HashMap<String, Method>();
    HashMap<String, Method> _attributeGetMethods = new HashMap<String, Method>();
    boolean _declaredOnly = false;

    Class<?> _beanClass;
    Class<?>[] _publicInterfaces;
    Class<?>[] _storeInterfaces;

    /** ModelType used to store the model */
    ModelTypePojo _storeModelType;

    /**
     * Creates a new ModelTypePojo using the given public interface to determine the model type fields.
     * The ModelType takes the name of beanClass.
     * @param domain The domain.
     * @param beanClass The bean class that should be mapped.
     * @param publicInterface The interface used as the basis for thel model type.
     * @param storeInterface The interface that is actually stored. This can either be the same as
     * publicInterface, be a super-interface of publicInterface, or null, in which case this type
     * itself is used for storage.
     */
    public ModelTypePojo(ModelDomain domain, Class<?> beanClass,
            Class<?> publicInterface, Class<?> storeInterface)
    {
        // Names the type after the bean class and wraps single interfaces into arrays.
        this(domain,beanClass.getName(),beanClass,publicInterface, storeInterface);
    }

    ModelTypePojo(ModelDomain domain,String name,Class<?> beanClass,
            Class<?> publicInterface, Class<?> storeInterface)
    {
        // A null interface stays null rather than becoming an empty array, so a null public
        // interface means the bean class itself is scanned.
        this(domain,name, beanClass,
                (publicInterface != null ? new Class[] { publicInterface } : null),
                (storeInterface  != null ? new Class[] { storeInterface } : null), false);
    }

    ModelTypePojo(ModelDomain domain,String name)
    {
        super(domain,name);
        // When the domain is a ModelDomainBase, the type is passed to createInProgress before any
        // attribute is added.
        if (domain instanceof ModelDomainBase)
            ((ModelDomainBase)domain).createInProgress(this);
    }

    ModelTypePojo(ModelDomain domain,String name, Class<?> beanClass,
            Class<?>[] publicInterfaces, Class<?>[] storeInterfaces, boolean declaredOnly)
    {
        // The name falls back to the bean class name when null.
        this(domain, name != null ? name : (beanClass != null ? beanClass.getName() : null));
        // Only ModelTypeBean instances may omit the bean class; every other caller gets
        // IllegalArgumentException.
        if (beanClass!=null)
        {
            _beanClass=beanClass;
            // 9L combines the bit values getModifiers and registerMethod use for static (8) and
            // readable (1).
            addAttribute(BEANCLASSNAME,domain!=null ? domain.getModelType(String.class.getName()) : null,9L,
                    "Interface or Class name this type is based on");
            setStaticAttribute(BEANCLASSNAME,_beanClass.getName());
        }
        else if( this instanceof ModelTypeBean) { }
        else throw new IllegalArgumentException("Can't create pojo type without bean class");

        if (publicInterfaces!=null)
        {
            // Every public interface must be a supertype of the bean class, otherwise
            // IllegalArgumentException is thrown.
            for(int i = 0; i < publicInterfaces.length; i++)
                if (!publicInterfaces[i].isAssignableFrom(beanClass))
                    throw new IllegalArgumentException(beanClass+" does not implemenent/extend "+publicInterfaces[i]);
            _publicInterfaces= publicInterfaces;
            // With interfaces given, attributes come only from them, not from the bean class.
            addAttributes(publicInterfaces, declaredOnly);
        }
        else
        {
            addAttributes(beanClass, declaredOnly);
        }

        addAttribute(PUBLICINTERFACENAMES, domain!=null ? domain.getModelType(String.class.getName()) : null,
                9L,
                "Comma-separated list of interface names this pojo type is based on");
        // The static value is null when no interfaces were given.
        setStaticAttribute(PUBLICINTERFACENAMES, buildInterfaceList(publicInterfaces));

        // An empty store array is treated like null.
        if (storeInterfaces != null && storeInterfaces.length > 0) {
            for(int i = 0; i < storeInterfaces.length; i++)
                if (!storeInterfaces[i].isAssignableFrom(beanClass))
                    throw new IllegalArgumentException(beanClass+" does not implemenent/extend "+storeInterfaces[i]);
            _storeInterfaces= storeInterfaces;
        }

        if (_storeInterfaces != null) {
            // The store type uses the store interfaces as its public interfaces and has no store
            // interfaces itself, so its own constructor takes the else branch and stores itself.
            // Its name becomes the bean class name.
            _storeModelType=new ModelTypePojo(domain,null, beanClass, storeInterfaces, null, false);
        } else {
            // Only a self-storing type declares MODELTYPEATTRIBUTE, so the separate store type has
            // it from its own construction.
            _storeModelType = this;
            _storeModelType.addAttribute(MODELTYPEATTRIBUTE, domain!=null ? domain.getModelType(String.class.getName()) : null,
                    9L,
                    "ModelType name for pojo, only for storage type");
        }

        // For a separate store type this replaces the name it set in its own constructor with this
        // type's name.
        _storeModelType.setStaticAttribute(MODELTYPEATTRIBUTE, getName());

        // 257L is transient (0x100) plus readable (1); getAttribute answers "_data" with the bean
        // object itself.
        addAttribute("_data", domain != null ? domain.getModelType(Object.class.getName()) : null,
                257L,
                "Actual pojo object");

        // Set after scanning, which used the parameter directly; it is kept for
        // getModelTypeAsModel.
        _declaredOnly = declaredOnly;
    }

    /**
     * @return The class this model type maps to.
     */
    public Class<?> getBeanClass()
    {
        return _beanClass;
    }

    public Class<?>[] getPublicInterfaces()
    {
        return _publicInterfaces;
    }

    /**
     * Joins class names with commas, e.g. "a.A,b.B"; returns null for a null or empty array, which
     * parseInterfaceList maps back to null.
     */
    protected static String buildInterfaceList(Class<?>[] interfaces) {
        String result = null;
        if (interfaces != null && interfaces.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < interfaces.length; ++i) {
                buf.append(interfaces[i].getName());
                if ((i + 1) < interfaces.length) {
                    buf.append(",");
                }
            }
            result = new String(buf);
        }
        return result;
    }

    /**
     * Splits on commas and loads each class, initialized, through the thread's context class
     * loader; ClassNotFoundException propagates. Null or empty input gives null.
     */
    protected static Class<?>[] parseInterfaceList(String interfaceList)
            throws ClassNotFoundException
    {
        Class<?>[] classes = null;
        if (interfaceList != null && interfaceList.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(interfaceList, ",");
            classes = new Class[tokenizer.countTokens()];
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                classes[i] = Class.forName(tokenizer.nextToken(),
                        true,
                        Thread.currentThread().getContextClassLoader());
                ++i;
            }
        }

        return classes;
    }

    /**
     * Only static (8) and transient (0x100) are carried over; other Java modifiers are dropped,
     * e.g. static transient gives 0x108.
     */
    protected static long getModifiers(int methodModifier) {
        long modifiers = 0;

        if (Modifier.isStatic(methodModifier)) {
            modifiers |= 8L;
        }

        if (Modifier.isTransient(methodModifier)) {
            modifiers |= 0x100L;
        }

        return modifiers;
    }

    /**
     * Gets the field modifiers for a field according to its modifier integer
     * as returned by Class.Field.getModifiers().
     */
    protected static long getFieldModifiers(int m) {
        long modifiers = getModifiers(m);

        modifiers |= 1L;

        if (!Modifier.isFinal(m)) {
            modifiers |= 2L;
        }

        return modifiers;
    }

    protected void addAttributes(Class<?>[] classes, boolean declaredOnly) {
        for (int i = 0; i < classes.length; i++) {
            addAttributes(classes[i], declaredOnly);
        }
    }

    protected void addAttributes(Class<?> publicInterface, boolean declaredMethodsOnly)
    {
        if (publicInterface!=null)
        {
            // add direct getters/setters for interface
            Method beanMethods[];
            Field beanFields[];

            // Types annotated DescribesModelType, or any type when declaredOnly is false, use
            // getMethods and getFields, which include inherited public members. Otherwise only the
            // class's own declared members are scanned, and non-public ones are filtered out
            // later.
            if (publicInterface.isAnnotationPresent(DescribesModelType.class)) {
                beanMethods = publicInterface.getMethods();
                beanFields = publicInterface.getFields();
            }
            else if (declaredMethodsOnly) {
                beanMethods = publicInterface.getDeclaredMethods();
                beanFields = publicInterface.getDeclaredFields();
            }
            else {
                beanMethods = publicInterface.getMethods();
                beanFields  = publicInterface.getFields();
            }

            // Methods go first, so a field sharing a getter's name finds existing field data and
            // only records its Field.
            addBeanMethodAttributes(beanMethods, declaredMethodsOnly);
            addFieldAttributes(beanFields, declaredMethodsOnly);
        }
        else
        {
            throw new IllegalArgumentException("Can't add attributes from null class");
        }
    }

    protected void addAttributeInternal(String attributeName, ModelType mType, long modifiers) {
        if (mType == null) {
            // A missing model type is replaced by the type the domain registers under "?".
            mType = _domain.getModelType("?");
        }
        super.addAttribute(attributeName, mType, modifiers);
    }

    protected void addFieldAttributes(Field[] beanFields, boolean declaredMethodsOnly)
    {
        for (int i = 0; i < beanFields.length; i++)
        {
            Field field = beanFields[i];
            int m = field.getModifiers();

            if (!Modifier.isPublic(m))
                continue; // get only public fields

            if (field.isAnnotationPresent(ExcludeFromModel.class))
                continue; // skip excluded fields

            String attributeName = field.getName();
            // The Field is recorded even when a method already defined the attribute, so both
            // accessors stay available.
            addField(attributeName, field); // save field for access

            ModelTypeFieldData f = getModelTypeFieldData(attributeName);
            ModelType mType = getAttributeModelType(field.getType(),
                    declaredMethodsOnly);

            // an array type with unknown ("?") element type is resolved
            // through the field's generic type where possible
            if (mType != null && mType.isArray()
                    && mType.getArrayType().getName().equals("?")) {
                mType = getArrayTypeIfExist(mType, field.getGenericType());
            }

            // Existing field data means a method already added the attribute, and its modifiers
            // are left unchanged.
            if (f == null)
            {
                long modifiers = getFieldModifiers(m);

                addAttributeInternal(attributeName, mType, modifiers);
            }
        }
    }

    /**
     * Returns the model type for the given generic type if its element type
     * is known, otherwise the fallback type.
     */
    private ModelType getArrayTypeIfExist(ModelType fallbackType, Type type) {
        // The generic type replaces the fallback only when its element type resolves to something
        // other than "?".
        ModelType genericType = _domain.getOrCreateModelTypeBean(type, true);
        if (!genericType.getArrayType().getName().equals("?")) {
            return genericType;
        }
        return fallbackType;
    }

    /**
     * A getter adds readable (1) and is stored as the get method; a setter adds writable (2) and
     * is stored as the set method.
     */
    protected long registerMethod(String attributeName, boolean isRead, Method beanMethod) {
        long modifiers = 0;
        if (isRead)
        {
            modifiers |= 1L;
            setGetMethod(attributeName,beanMethod);
        }
        else
        {
            modifiers |= 2L;
            setSetMethod(attributeName,beanMethod);
        }

        return modifiers;
    }

    protected void addBeanMethodAttributes(Method[] beanMethods, boolean declaredMethodsOnly)
    {
        for(int m = 0; m < beanMethods.length; m++)
        {
            Method beanMethod = beanMethods[m];

            int methodModifiers = beanMethod.getModifiers();

            if (!Modifier.isPublic(methodModifiers))
                continue;

            if (beanMethod.isAnnotationPresent( ExcludeFromModel.class ))
                continue;

            Object mArr[] = BeanUtil.getAttributeName(beanMethod);

            // A null result means the method yields no attribute and is skipped.
            if (mArr==null)
            {
                continue;
            }
            String attributeName=(String)mArr[0];
            boolean isRead=((Boolean)mArr[1]).booleanValue();

            ModelType mType;
            Class<?> valueClass = BeanUtil.getValueClass(beanMethod, isRead);

            mType = getAttributeModelType(valueClass, declaredMethodsOnly);

            if (mType != null && mType.isArray()
                    && mType.getArrayType().getName().equals("?"))
            {
                Type valueType = BeanUtil.getGenericValueClass(beanMethod, isRead);
                mType = getArrayTypeIfExist(mType, valueType);
            }

            // Static and transient bits from the method plus the read or write bit.
            long fieldModifiers = getModifiers(methodModifiers);

            fieldModifiers |= registerMethod(attributeName, isRead, beanMethod);

            ModelTypeFieldData f = getModelTypeFieldData(attributeName);

            if( f == null)
            {
                addAttributeInternal(attributeName, mType, fieldModifiers);
                f = getModelTypeFieldData(attributeName);
            }
            else
            {
                // OR-ing merges a getter and setter of one attribute, e.g. 1 | 2 gives 3.
                f.setModifiers( f.getModifiers() | fieldModifiers);
            }

            Annotation[] annotations = beanMethod.getAnnotations();
            // Each annotation on the method becomes a tag keyed by the annotation's class name,
            // with its toString as the value.
            for( Annotation annotation : annotations )
                f.setTag( annotation.annotationType().getName(), annotation.toString() );
        }
    }

    private ModelType getAttributeModelType(Class<?> valueClass,
            boolean declaredMethodsOnly)
    {
        ModelType mType;
        // A property of the bean's own class maps to this type, so self-references do not ask the
        // domain to build another type for the class under construction.
        if (valueClass == _beanClass)
        {
            mType = this;
        }
        else
        {
            // Nested bean types are scanned with the inverse flag: declaredOnly true asks the
            // domain with false.
            mType = _domain.getOrCreateModelTypeBean(valueClass, !declaredMethodsOnly);
        }
        return mType;
    }

    public void addField(String name, Field field) {
        _attributeFields.put(name, field);
    }

    public void setSetMethod(String name,Method m)
    {
        _attributeSetMethods.put(name,m);
    }

    public void setGetMethod(String name,Method m)
    {
        _attributeGetMethods.put(name,m);
    }

    public Field getField(String name)
    {
        return _attributeFields.get(name);
    }

    public Method getSetMethod(String name)
    {
        return _attributeSetMethods.get(name);
    }

    public Method getGetMethod(String name)
    {
        return _attributeGetMethods.get(name);
    }

    /** returns the whole pojo if asked for the name _data */
    public Object getAttribute(Model m,String groupName,String name)
    {
        // "_data" is resolved in order: value in the store, the "_data" child, then a new proxy
        // over the model.
        if ("_data".equals(name)) {
            ModelStore ms=m.getModelStore();
            Object value = ms.getAttribute(null,"_data",null);
            if (value!=null)
                return value;

            // let's try the reference to the value stored in the
            // ModelWrite object
            value = m.getChild("_data");
            if (value!=null)
                return value;

            // the value isn't there either, it needs to be created
            value = BeanProxyOnModel.create(m);

            // store the value so it can be used in all attribute/fields
            // getters and setters.
            if (m instanceof ModelWrite) ((ModelWrite)m).setChild("_data", value);

            return value;
        }
        else {
            return super.getAttribute(m,groupName, name);
        }
    }

    public ModelTypePojo getStoreModelType() {
        return _storeModelType;
    }

    /**
     * The class argument is ignored.
     */
    public static ModelTypeCompound createOwnTypes(ModelDomain domain, Class<?> klass) {
        return createOwnTypes(domain);
    }

    static ModelTypeCompound createOwnTypes(ModelDomain domain) {
        ModelTypeCompound _myModelType;

        // The describing type is built, given four String attributes and registered with the
        // domain while holding the class lock.
        synchronized(ModelTypePojo.class) {
            _myModelType=ModelTypeCompound.createOwnTypes(domain,ModelTypePojo.class);

            ModelType stringType = domain.getModelType( String.class.getName() );

            _myModelType.addAttribute( ATTR_BEANCLASSNAME, 	stringType );
            _myModelType.addAttribute( ATTR_PUBLICINTERFACENAMES, 	stringType );
            _myModelType.addAttribute( ATTR_DECLAREDONLY, 	stringType );
            _myModelType.addAttribute( ATTR_STOREINTERFACENAMES, 	stringType );

            domain.addModelType(_myModelType);
        }
        return _myModelType;
    }

    public Model getModelTypeAsModel()
    {
        // Reuses the describing type the domain already has under this class's name, or builds and
        // registers one.
        ModelType my=getModelDomain().getModelType(this.getClass().getName());
        if (my==null)
        {
            my= createOwnTypes(getModelDomain());
        }
        ModelWrite m=(ModelWrite)ModelTypeCompound.getModelTypeAsModel(my, this, ModelXMLUtil.TYPECLASS_POJO , true);

        // declaredOnly is written as "true" or "false"; the interface lists are null when none
        // were given.
        m.setAttribute(ATTR_BEANCLASSNAME, _beanClass.getName() );
        m.setAttribute(ATTR_PUBLICINTERFACENAMES, buildInterfaceList(_publicInterfaces));
        m.setAttribute(ATTR_DECLAREDONLY, String.valueOf(_declaredOnly));
        m.setAttribute(ATTR_STOREINTERFACENAMES, buildInterfaceList(_storeInterfaces));
        setGeneratorAttribute(m,ModelTypePojo.class);

        return m;
    }

    public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception
    {
        // Boolean parsing makes a null or any value other than "true" (ignoring case) mean false.
        boolean declared = new Boolean(
                (String) modelTypeModel.getAttribute( ATTR_DECLAREDONLY )).booleanValue();

        String beanClassName = (String)modelTypeModel.getAttribute( ATTR_BEANCLASSNAME );
        // Class.forName throws ClassNotFoundException when the bean class cannot be loaded.
        Class<?> beanClass = Class.forName(beanClassName,
                true,
                Thread.currentThread().getContextClassLoader());
        String publicListStr = (String)modelTypeModel.getAttribute( ATTR_PUBLICINTERFACENAMES );
        Class<?>[] publicInterfaces = parseInterfaceList(publicListStr);
        String storeListStr = (String)modelTypeModel.getAttribute( ATTR_STOREINTERFACENAMES );
        Class<?>[] storeInterfaces = parseInterfaceList(storeListStr);
        String typeName=(String)modelTypeModel.getAttribute("typeName");
        // A typeName equal to the describing type's own name counts as absent, so the constructor
        // names the type after the bean class.
        if (typeName!=null && typeName.equals(modelTypeModel.getModelType().getName()))
        {
            typeName=null;
        }
        ModelTypePojo mtp = new ModelTypePojo(domain, typeName,
                beanClass, publicInterfaces, storeInterfaces, declared);
        mtp.populateModelTypeFromModel(domain,modelTypeModel);
        return mtp;
    }

    @Override
    public Object newInstance() throws InstantiationException, IllegalAccessException {
        // Calls the bean's no-argument constructor; instantiation and access failures propagate to
        // the caller.
        return _beanClass.newInstance();
    }

    @Override
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore) {
        // this tries to create an intance that doesn't use an itermediate model.
        try {
            // The direct path wraps a fresh bean in ModelStoreInBean and ignores the given name
            // and store. If the bean cannot be created, it falls back to the compound superclass
            // instance.
            return modelStoreFactory.newModelWrite(
                    this,
                    new ModelStoreInBean(newInstance()),
                    null);
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return super.newInstance(modelStoreFactory, name, myStore);
    }

    @Override
    public ModelWrite newModelWrite(Object instance) {
        // An existing ModelWrite is returned as is; any other object is wrapped as a ModelBase
        // over ModelStoreInBean and then in PojoAsModel.
        if (instance instanceof ModelWrite) {
            return (ModelWrite) instance;
        }
        else {
            ModelBase model = new ModelBase(getModelDomain(), this, new ModelStoreInBean(instance));

            return new PojoAsModel(model, instance);
        }
    }

}
