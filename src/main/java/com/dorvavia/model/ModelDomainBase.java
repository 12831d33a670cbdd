/*
 * Keeps a per-domain registry of model types keyed by name, seeded by the constructor with an
 * unknown type and its "?[]" array and, optionally, with standard list, map, model and "*" types
 * plus the type families' own model types. getModelType answers from the registry and, when the
 * auto-add flags allow, derives array, Java-class and primitive types and registers them.
 * getOrCreateModelTypeBean builds types for arbitrary classes, choosing among special collection
 * and value types, a static createOwnTypes hook, a ModelTypeClass annotation, enums and bean
 * introspection, while an in-progress map lets a type still being built be returned by name. Every
 * registration passes through addModelTypeUnchecked, which may attach field descriptions from
 * ".dsc" resources, and static helpers render values to DOM elements and rebuild types from
 * type-describing models.
 */
package com.dorvavia.model;

import com.dorvavia.model.impl.StringConverterDateTimeStampMillis;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 *
 * A domain for model types that can inspect java classes to create
 * model types for them.
 *
 */
@PublicApi
public class ModelDomainBase implements ModelDomain
{
    /**
     * A character represented by its integer value.
     *
     */
    private final class StringConverterCharacterToInteger
        implements ModelTypeBasic.StringConverter<Character>
    {
        /**
         * The text is read as a decimal code number and narrowed to a char, so "65" becomes 'A';
         * numbers outside 0..65535 are wrapped by the cast, e.g. "65601" also becomes 'A' and "-1"
         * becomes code 65535.
         */
        public Character importFromString(String argString)
        {
            // let loose any parse errors
            return Character.valueOf((char) Integer.parseInt(argString));
        }

        public String exportToString(Character argObj)
        {
            // Writes the char's code number, so 'A' exports as "65", which importFromString turns
            // back into 'A'; a null argument fails on charValue.
            return Integer.toString(argObj.charValue());
        }

        public boolean hasStringExportImportSupport()
        {
            return true;
        }
    }

    /**
     * Registry of every type known to the domain, keyed by model type name; a later type with the
     * same name replaces the earlier one.
     */
    protected String _name;
    protected ConcurrentMap<String, ModelType> _modelTypes;
    /**
     * Defaults used by the one-argument getModelType: Java types lets it load classes whose names
     * start with "java.", all types lets it load any class name, and either flag also enables
     * array and primitive name handling.
     */
    protected boolean _autoAddJavaTypes = true;
    protected boolean _autoAddAllTypes = false;
    /**
     * When set, types registered under a new name get field descriptions from a "<name>.dsc"
     * resource.
     */
    protected boolean _autoAddDescription = false;

    /**
     * Types currently being built, keyed by name; filled through createInProgress and read by
     * createModelTypeForClass, which returns such a type instead of building it again.
     */
    private ConcurrentMap<String, ModelType> _progress = new ConcurrentHashMap<String, ModelType>();

    /**
     * A zero-length array used only as a monitor, so type creation in getOrCreateModelTypeBean
     * runs for one class at a time per domain.
     */
    private int[] _createLock = new int[0];

    /**
     * Leaves out auto-adding all types and, through the next constructor, turns standard types and
     * descriptions on.
     */
    public ModelDomainBase(String name, boolean autoAddJavaTypes)
    {
        this(name, autoAddJavaTypes, false);
    }

    /**
     * Adds the standard types and enables ".dsc" descriptions.
     */
    public ModelDomainBase(String name, boolean autoAddJavaTypes, boolean autoAddAllTypes)
    {
        this(name, autoAddJavaTypes, autoAddAllTypes, true, true);
    }

    /**
     * Creates a new model domain with the given name.
     * @param name the name of the domain.
     * @param autoAddJavaTypes automatically add java type beans/arrays.
     * @param autoAddAllTypes automatically add any java type.
     * @param addStandardTypes add the standard types to the model domain.
     * @param autoAddDescription add descriptions from .dsc resources to new model types.
     */
    public ModelDomainBase(String name, boolean autoAddJavaTypes, boolean autoAddAllTypes,
                           boolean addStandardTypes, boolean autoAddDescription)
    {
        // The flags and the map must be set before the first addModelType below, because that call
        // reads _autoAddDescription and writes into _modelTypes.
        _name = name;
        _autoAddJavaTypes = autoAddJavaTypes;
        _autoAddAllTypes = autoAddAllTypes;
        _autoAddDescription = autoAddDescription;
        _modelTypes = new ConcurrentHashMap<String, ModelType>();

        // add unknown model type
        ModelType unknownType = new ModelTypeUnknown(this);
        unknownType.setStrictType(false);
        // Registered first so that the "?[]" array added next, and the model list type, can take
        // it as their element type.
        addModelType(unknownType);

        // array of unknown type, always added
        addModelType(new ModelTypeArray(this, "?[]", unknownType));

        // Without standard types the domain starts with only the unknown type and its "?[]" array.
        if (addStandardTypes) {
            // add the model list type
            addModelType(new ModelTypeArray(this, ModelListBase.class.getName(), unknownType));

            // add anything basic model type
            ModelTypeBasic anyType = new ModelTypeBasic(this, "*", null);
            // The "*" basic type has no Java class behind it.
            anyType.setStrictType(false);
            addModelType(anyType);

            // add the model, list and map types
            ModelTypeMap modelModelType = new ModelTypeMap(this, Model.class.getName());
            modelModelType.setStrictType(false);
            addModelType(modelModelType);
            // The List and Map interfaces are registered under their class names, so getModelType
            // finds them without loading any class.
            addModelType(new ModelTypeArray(this, List.class.getName(), unknownType));
            addModelType(new ModelTypeMap(this, Map.class.getName()));

            //
            // Automatically add own classes for recursive model type creation
            //
            registerModelTypeTypes();
        }
    }

    /**
     * Each type family's createOwnTypes runs in its own try, so a failure in one still lets the
     * later ones register; every Throwable, Error included, is dropped, so a family can be absent
     * from the registry without any sign.
     */
    protected void registerModelTypeTypes()
    {
        try {
            ModelTypeBasic.createOwnTypes(this, ModelTypeBasic.class);
        } catch (Throwable th) {
            ;
        }
        try {
            ModelTypeCompound.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }
        try {
            ModelTypeMap.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }
        try {
            ModelTypePojo.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }
        try {
            ModelTypeBean.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }
        try {
            ModelTypeArray.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }
        try {
            MappingModelType.createOwnTypes(this);
        } catch (Throwable th) {
            ;
        }           
    }

    /**
     * Returns the name of the domain.
     * @return the name of the domain.
     */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the named model type from the model type domain.
	 * @param name the name of the model type.
	 * @return the named model type, or null if not found.
	 */
    public synchronized ModelType getModelType(String name) {
    	// Resolves with the domain-wide flags chosen in the constructor.
    	return getModelType(name, _autoAddJavaTypes, _autoAddAllTypes);
    }

	/**
	 * Returns an array containing the names of all model types
	 * in the domain.
	 * @return the names of all model types.
	 */
    public String[] getModelTypeNames()
    {
        // A snapshot: types added after the call are not in the returned array.
        return _modelTypes.keySet().toArray(new String[0]);
    }

    /**
     * Registry hits are returned at once; otherwise the name is normalised and resolved only if
     * one of the flags is set. Array spellings such as "Foo[]", "[LFoo;" and JVM descriptors like
     * "[I" become an element name whose type is resolved recursively and wrapped in a
     * ModelTypeArray registered as "<element>[]"; other names are loaded as classes or mapped as
     * primitive keywords and registered as special or basic types. With both flags off, or when
     * nothing resolves, the result is null and nothing is registered.
     */
    synchronized public ModelType getModelType(String name, boolean autoAddJavaTypes, boolean autoAddAllTypes)
    	throws IllegalArgumentException
    {
        // ConcurrentHashMap rejects null keys, so a null name is turned into a clear
        // IllegalArgumentException here.
        if (name == null) {
            throw new IllegalArgumentException("getModelType: name==null");
        }

        ModelType t;
        synchronized(_modelTypes) {
            t = _modelTypes.get(name);
        }

        if (t != null) return t;

        boolean isArray = false;
        if (autoAddJavaTypes || autoAddAllTypes) {
            // E.g. "java.lang.String[]" becomes "java.lang.String", and "[Ljava.lang.String;"
            // becomes the same after dropping "[L" here and the trailing ";" below.
            if (name.endsWith("[]")) {
                // type[] format
                name = name.substring(0, name.length() - 2);
                isArray = true;
            }
            else if (name.startsWith("[L")) {
                // [Ltype; format
                name = name.substring(2);
                name = name.substring(0, name.length() - 1);
                isArray = true;
            }
            else if (name.startsWith("[")) {
                // [type format
                try {
                    // For a descriptor such as "[I" the JVM supplies the component, here int,
                    // whose name "int" is then resolved as a primitive; "[[I" yields component
                    // "[I", which recurses once more. A descriptor that cannot be loaded ends in a
                    // RuntimeException rather than null.
                    Class arrayClass = Class.forName(name).getComponentType();
                    isArray = true;
                    name = arrayClass.getName();
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            else if (name.endsWith("*")) {
                // strip a trailing *
                name = name.substring(0, name.length()-1);
            }
            // A name with a trailing "*" was only stripped, not marked as an array, so
            // "java.lang.String*" resolves and registers as "java.lang.String". The array case
            // resolves the element with the same flags; a missing element gives null and registers
            // nothing, and the new array is marked as representing a Java array.
            if (isArray) {
                ModelType arrType = getModelType(name, autoAddJavaTypes, autoAddAllTypes);
                if (arrType==null) return null;
                t = new ModelTypeArray(this, name + "[]", arrType);
                ((ModelTypeArray)t).setRepresentsJavaTypeArray(true);
                addModelType(t);
                return t;
            }

            Class cl = null;

            // try to get a class for this model type
            try {
                // With all types any loadable name is tried, with only Java types just names
                // starting "java."; load failures are swallowed so that primitive keywords such as
                // "int", which are not class names, fall through to getClassForPrimitive.
                if (autoAddAllTypes) {
                    cl = ModelTypeAbstract.getClass(name);
                }
                else if (autoAddJavaTypes && name.startsWith("java.")) {
                    cl = ModelTypeAbstract.getClass(name);
                }
            } catch (Throwable th) {
                ;
            }

            if (cl == null) {
                cl = getClassForPrimitive(name);
            }

            if (cl != null) {
                // Special classes (lists, maps, sets, collections, dates, chars, primitives) get
                // their dedicated type; any other loaded class, e.g. java.lang.String, gets a
                // basic type whose converter is built over the class itself.
                t = getDefaultModelTypeForSpecialClass(cl);

                if (t == null) {
                    t = new ModelTypeBasic(this, name, cl, getStringConverterForPrimitive(cl));
                }

                addModelType(t);
                return t;
            }
        }
        return null;
    }

    /**
     * Maps Java primitive keywords to their primitive class objects, e.g. "double" to Double.TYPE;
     * "character" is an extra alias that gives the boxed Character class, and any other name gives
     * null.
     */
    private Class<?> getClassForPrimitive(String primitiveClassName) {
        Class cl = null;
        if ("int".equals(primitiveClassName)) {
            cl = Integer.TYPE;
        }
        else if ("long".equals(primitiveClassName)) {
            cl = Long.TYPE;
        }
        else if ("short".equals(primitiveClassName)) {
            cl = Short.TYPE;
        }
        else if ("boolean".equals(primitiveClassName)) {
            cl = Boolean.TYPE;
        }
        else if ("character".equals(primitiveClassName)) {
            cl = Character.class;
        }
        else if ("char".equals(primitiveClassName)) {
            cl = Character.TYPE;
        }
        else if ("byte".equals(primitiveClassName)) {
            cl = Byte.TYPE;
        }
        else if ("float".equals(primitiveClassName)) {
            cl = Float.TYPE;
        }
        else if ("double".equals(primitiveClassName)) {
            cl = Double.TYPE;
        }
        else if ("void".equals(primitiveClassName)) {
            cl = Void.TYPE;
        }
        return cl;
    }

    /**
     * The converter is built over cl by default; for primitives it is built over the boxed wrapper
     * instead, e.g. int uses Integer.class, while char uses the code-number converter.
     */
    private ModelTypeBasic.StringConverter<?> getStringConverterForPrimitive(Class<?> cl) {
        String className = cl.getName();

        ModelTypeBasic.StringConverter<?> converter = new ModelTypeBasic.StringConverterUsingConstructor(cl);

        if ("int".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Integer.class);
        }
        else if ("long".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Long.class);
        }
        else if ("short".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Short.class);
        }
        else if ("boolean".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Boolean.class);
        }
        else if ("character".equals(className)) {
            converter = new StringConverterCharacterToInteger();
        }
        else if ("char".equals(className)) {
            converter = new StringConverterCharacterToInteger();
        }
        else if ("byte".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Byte.class);
        }
        else if ("float".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Float.class);
        }
        else if ("double".equals(className)) {
            converter = new ModelTypeBasic.StringConverterUsingConstructor(Double.class);
        }
        return converter;
    }

    /**
     * Raw construction lets any Class be passed; the one caller here passes it only for classes
     * where isEnum() is true.
     */
    private EnumStringConverter<?> getStringConverterForEnum(Class<?> klass) {
        return new EnumStringConverter(klass);
    }



    /**
     * Converts enum constants by name: importFromString looks the constant up with Enum.valueOf,
     * which throws IllegalArgumentException for an unknown or wrongly cased name, and
     * exportToString uses toString, which gives the constant name unless the enum overrides it.
     */
    private static class EnumStringConverter<T extends Enum<T>>
        implements ModelTypeBasic.StringConverter<Object>
    {
        private final Class<T> enumType;

        public EnumStringConverter(Class<T> enumClass) {
            enumType = enumClass;
        }

        public Object importFromString(String argString) {
            return enumType.cast(Enum.valueOf(enumType, argString));
        }

        public String exportToString(Object argObj) {
            return String.valueOf(argObj);
        }

        public boolean hasStringExportImportSupport() {
            return true;
        }
    }

    /**
     * Returns null for classes without a dedicated type. Branch order matters: List is tested
     * before Set and Collection because a List is also a Collection, so java.util.ArrayList
     * becomes an array type and java.util.HashSet a set type. Collection element types are
     * whatever the domain resolves for "?".
     */
    private ModelType getDefaultModelTypeForSpecialClass(Class cl) {
        ModelType t = null;
        if (List.class.isAssignableFrom(cl)) {
            // Auto-add java.util.List using anything type.
            t = new ModelTypeArray(this, cl.getName(),
                                    getModelType("?"));
        }
        else if (Map.class.isAssignableFrom(cl)) {
            t = new ModelTypeMap(this, cl.getName());
        }
        else if (Set.class.isAssignableFrom(cl)) {
            t = new ModelTypeSet<Object>(this, cl.getName(),
                                                         getModelType("?"));
        }
        else if (Collection.class.isAssignableFrom(cl)) {
            t = new ModelTypeCollection(this, cl.getName(),
                                        getModelType("?"));
        }
        else if(Date.class.isAssignableFrom(cl)) {
            // Auto-add java.util.Date
            t = new ModelTypeBasic(this, cl.getName(), cl,
                                   new StringConverterDateTimeStampMillis());
        }
        //
        // Characters are read from and written as their integer value.
        // This check has to come before the primitive check.
        //
        else if (Character.class.isAssignableFrom(cl) || char.class.isAssignableFrom(cl)) {
        	t = new ModelTypeBasic(this, cl.getName(), cl, new StringConverterCharacterToInteger());
        }
        else if (cl.isPrimitive()) {
            // The class is re-resolved from its keyword, e.g. double gives Double.TYPE again, and
            // its converter is built over the boxed Double class.
            t = new ModelTypeBasic(this, cl.getName(), getClassForPrimitive(cl.getName()),
                                   getStringConverterForPrimitive(cl));
        }
        return t;
    }

	/**
	 * For an array class the element type is created first and its result ignored, because the
	 * lookup below uses getModelType with only Java types enabled, which would not find an
	 * application element class otherwise. E.g. a.b.Foo[] is named "[La.b.Foo;": the first call
	 * builds the bean type a.b.Foo, then getModelType strips the name to "a.b.Foo", finds it and
	 * registers "a.b.Foo[]".
	 */
	public ModelType getOrCreateModelTypeBean (Class beanClass, boolean addAll) {
		String name = beanClass.getName();

		if (beanClass.isArray()) {
			// trigger getorcreate.. for component type
			getOrCreateModelTypeBean(beanClass.getComponentType(), addAll);
		}

		ModelType mt;
		// Java classes, primitives and already registered names are answered here; anything else
		// falls through to the locked creation step.
		mt = getModelType(name, true, false);
		if (mt == null) {
		    synchronized(_createLock) {
		        // Runs under _createLock, as createModelTypeForClass expects; the lookup above is
		        // synchronized on the domain object, not on this lock.
		        mt = createModelTypeForClass(beanClass, this, addAll, name);
		    }
		}

		return mt;
	}

    /**
     * Need to be called from a synchronize context
     * @param beanClass
     * @param modelDomain
     * @param addAll             
     * @param name
     * @return a complete model type
     */
    private ModelType createModelTypeForClass(Class beanClass,
                                              ModelDomainBase modelDomain,
                                              boolean addAll, String name) {
        // Resolution order: a type already in progress, a special-class type, then for subclasses
        // of ModelType the class's own static factory, and only if still nothing, a type from the
        // ModelTypeClass annotation, an enum basic type or a bean type. The factory branch returns
        // directly, so its result is neither added here nor cleared from the in-progress map.
        ModelType mt;

        // check if it is in progress
        mt = getInProgress(name);
        if (mt == null) {
            // see if we have a model type for special classes like
            // java.util.Map, java.lang.Integer etc
            mt = getDefaultModelTypeForSpecialClass(beanClass);
        }

        // ModelType itself is excluded. getMethod finds only public methods, so the class must
        // declare a public createOwnTypes(ModelDomain, Class), and the null target passed to
        // invoke requires it to be static; every reflective failure becomes a RuntimeException
        // prefixed with the class name.
        if (!ModelType.class.equals(beanClass) && ModelType.class.isAssignableFrom(beanClass)) {
            // model type for class is requested. Call beanClass' static
            // method called createOwnTypes.
            try {
                Method m = beanClass.getMethod(
                    "createOwnTypes", ModelDomain.class, Class.class);
                m.setAccessible(true);
                return (ModelType)m.invoke(null, this, beanClass);
                
            } catch (SecurityException e) {
                throw new RuntimeException(
                    beanClass.getName() + ": " + e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(
                    beanClass.getName() + ": " + e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(
                    beanClass.getName() + ": " + e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(
                    beanClass.getName() + ": " + e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(
                    beanClass.getName() + ": " + e);
            }
        }

        // check for annotation controlled creation
        if (mt == null) {
            ModelTypeClass annotation = (ModelTypeClass) 
                beanClass.getAnnotation(ModelTypeClass.class);
            
            if (annotation != null) {
                // The annotated type class needs a public constructor taking (ModelDomain, Class),
                // since getConstructor sees only public ones; any failure, including an exception
                // thrown inside that constructor, is rethrown as a RuntimeException naming the
                // bean class.
                Class<? extends ModelType> value = annotation.value();
                try {
                    Constructor<? extends ModelType> constructor =
                        value.getConstructor(ModelDomain.class, Class.class);
                    
                    mt = constructor.newInstance(this, beanClass);
                    
                } catch (SecurityException e) {
                    throw new RuntimeException(
                        "Couldn't access constructor for model type for " +
                        beanClass.getName() + ": " + e.getMessage(), e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(
                        "Couldn't find constructor for model type for " +
                        beanClass.getName() + ": " + e.getMessage(), e);
                } catch (Exception e) {
                    throw new RuntimeException(
                        "Couldn't create model type for " +
                                                    beanClass.getName() + ": " + e.getMessage(), e);
                }
            } else {
                // check if it is an enum
                if (beanClass.isEnum()) {
                    // Enums become basic types whose values convert to and from their constant
                    // names.
                    mt = new ModelTypeBasic(this,
                                            beanClass.getName(), beanClass, getStringConverterForEnum(beanClass));
                }
                else {
                    // create the model type from the java source
                    mt = new ModelTypeBean(this, name, beanClass, addAll);
                }
            }
            
            // The new type is registered before its in-progress entry is cleared; removeInProgress
            // does nothing when the name was never marked.
            addModelType(mt);
            removeInProgress(name);
        }
        return mt;
    }

	/**
	 * Returns the model type for the given generic type.
	 * 
	 * @param genericType
	 *            The generic type to return the model type for.
	 * @param addAll
	 *            Passed on when creating bean model types.
	 */
	public ModelType getOrCreateModelTypeBean(Type genericType, boolean addAll) {
		// Plain classes go to the class overload. A parameterized collection such as List<Foo>
		// gets a type named by the parameterized type's toString text, with the element type built
		// for Foo; a nested argument like List<Set<Foo>>, a wildcard or a type variable gives a
		// type under the raw class name with the "?" element type. Anything else, including
		// parameterized maps, generic arrays and bare type variables, ends in a RuntimeException.
		if (genericType instanceof Class<?>) {
			return getOrCreateModelTypeBean((Class<?>) genericType, addAll);
		} else if (genericType instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) genericType;

			Class rawType = (Class)ptype.getRawType();

			if (rawType instanceof Class<?> && Collection.class.isAssignableFrom(rawType)) {
				Class listType = (Class) ptype.getRawType();
				
				// Only the first type argument is used.
				Type nestedType = ptype.getActualTypeArguments()[0];

				final String typeName;
				final ModelType arrayType;

				if (nestedType instanceof Class<?>) {
					typeName = ptype.toString();
					arrayType = getOrCreateModelTypeBean((Class) nestedType,
							addAll);
				} else {
					// Nested parameter types (e.g. List<Set<T>>) use the
					// anything type for their values.
					arrayType = getModelType("?");

					typeName = listType.getName();
				}

				ModelType mt;
				// Looked up with the domain defaults, so each distinct parameterization is built
				// once and afterwards found by name.
				mt = getModelType(typeName);

				if (mt == null) {
					// List is tested before Set and the generic collection type, matching the
					// order in getDefaultModelTypeForSpecialClass.
					if (List.class.isAssignableFrom(rawType)) {
						mt = new ModelTypeArray(this, typeName, arrayType);
					} else if (Set.class.isAssignableFrom(rawType)) {
						mt = new ModelTypeSet<Object>(this, typeName, arrayType);
					} else {
						mt = new ModelTypeCollection(this, typeName, arrayType);
					}

					addModelType(mt);
				}

				return mt;
			}
		}
		
		throw new RuntimeException("Do not know what to do with "
				+ genericType.toString());
	}

    /**
     * Marks a type as being built under its name, replacing any earlier mark; a null name fails
     * because ConcurrentHashMap rejects null keys.
     */
    public void createInProgress(ModelType mt)
    {
        _progress.put(mt.getName(), mt);
    }

    public void removeInProgress(String modelTypeName) {
    	
    	if(_progress.get(modelTypeName) != null) {
    		_progress.remove(modelTypeName);
    	}
    }
    
    /**
     * Gives null when the name is not marked.
     */
    public ModelType getInProgress(String modelTypeName) {
    	return _progress.get(modelTypeName);
    }
    
    /**
     * Registers a new compound type under the name, replacing any type already registered with it.
     */
    public ModelTypeCompound createModelType(String modelTypeName)
    {
        ModelTypeCompound cmt = new ModelTypeCompound(this, modelTypeName);
        addModelType(cmt);
        return cmt;
    }

    /**
     * A type bound to another domain is rejected while one with a null domain is accepted, and a
     * null name is rejected; an accepted type replaces any registered type of the same name.
     */
    public synchronized void addModelType(ModelType modelType) {
        if (modelType.getModelDomain() != null && 
            modelType.getModelDomain() != this) {
            throw new IllegalArgumentException(
                "ModelType is already registered in another domain " +
                modelType);
        }

        if (modelType.getName() == null) {
            throw new IllegalArgumentException(
                "ModelType can not have a null name");
        }

        addModelTypeUnchecked(modelType);
    }

    /**
     * Skips the domain and name checks of addModelType. A description is looked up only when the
     * name is new and auto-descriptions are on, and any failure while reading it is ignored so
     * registration still happens.
     */
    public synchronized void addModelTypeUnchecked(ModelType modelType) {
        if (_modelTypes.get(modelType.getName()) == null && 
            _autoAddDescription) {
            // add description if one is found directly by name
            try {
                addDescription(modelType);
            }
            catch (Exception ex) {
            	;
            }
        }

        synchronized(_modelTypes)
        {
          if (modelType.getName() != null)
              _modelTypes.put(modelType.getName(), modelType);
        }
    }

    /**
     * Adds description from a co-located .dsc file if found.
     * @param modelType the model type to add description to.
     * @throws IOException 
     */
    protected void addDescription(ModelType modelType) throws IOException {
        // Only field-data providers carry per-field descriptions.
        if (!(modelType instanceof ModelTypeFieldDataProvider)) {
            // does not have description
            return;
        }

        // try to find one
        Properties p = findDescription(modelType.getName());

        if (p != null) {
            String[] attrNames = modelType.getAttributeNames();
            for (int i=0; i<attrNames.length; i++) {
                ModelTypeFieldData f = modelType.getModelTypeFieldData(attrNames[i]);
                if (f != null) {
                    // Keys have the form "<fieldName>.dsc", e.g. "price.dsc" for a field named
                    // price.
                    String dsc = p.getProperty(f.getName() + ".dsc");
                    if (dsc != null) {
                      // A field whose description is null or non-empty gets the resource text; one
                      // whose description is the empty string keeps it.
                      if(f.getDescription() == null || f.getDescription().length() > 0) {
                        f.setDescription(dsc);
                      }
                    }
                }
            }
        }
    }

    /**
     * A new generic store factory is created on each call; nothing is cached.
     */
    public ModelStoreFactory getModelStoreFactory() {
        return new ModelStoreFactoryGeneric();
    }

    /**
     * Builds a proxy over the model implementing typeInterface, then takes the first public
     * one-argument constructor of utilClass accepting a Model, given the model, or typeInterface,
     * given the proxy; a constructor taking Object passes the Model test and gets the model.
     * getConstructors has no fixed order, so with several matches the choice is not fixed. With no
     * match the result is null; otherwise util and proxy are combined behind topInterface, util
     * listed first.
     */
    protected Object createJavaBean(Model modelOnType, Class topInterface,
                                    Class typeInterface, Class utilClass)
    throws Exception
    {
        Object bean = BeanProxyOnModel.create(modelOnType, new Class[] { typeInterface });
        Constructor[] con = utilClass.getConstructors();
        Object util = null;
        for (int i=0; i<con.length; i++)
        {
            Class[] paramTypes = con[i].getParameterTypes();
            if (paramTypes.length == 1)
            {
                if (paramTypes[0].isAssignableFrom(Model.class))
                {
                    util = con[i].newInstance(new Object[] { modelOnType });
                    break;
                }
                else if (paramTypes[0].isAssignableFrom(typeInterface))
                {
                    util = con[i].newInstance(new Object[] { bean });
                    break;
                }
            }
        }
        if (util == null) return null;

        // combine the util object and the bean in a fallback proxy
        Object p = FallbackProxy.create(new Class[] { topInterface },
                                        new Object[] { util, bean });
        return p;
    }

    /**
     * The bean is wrapped in a bean-backed store, described by a POJO type for topInterface with a
     * null name that is not registered in the domain, and returned as a model of this domain.
     */
    protected Model createModel(Class topInterface, Object bean) throws Exception
    {
        // wrap with new store
        ModelStoreInBean ms = new ModelStoreInBean(bean);

        //  create type
        ModelType mt = new ModelTypePojo(this, null, topInterface,
                                         null, null);

        // and model
        return new ModelBase(this, mt, ms);
    }

    /**
     * Either attribute selects the type family: "generator" by the model-type class name,
     * "typeClass" by the ModelXMLUtil constant. Families are tested in the order basic, compound,
     * bean, POJO, array, mapping, map, and the first match builds the type; with no match an
     * Exception names the typeClass value. Non-string attribute values make the casts fail with
     * ClassCastException.
     */
    public static ModelType createModelTypeFromModel(Model modelTypeModel, ModelDomain domain)
        throws Exception
    {
        // calls static methods on model types to do the job
        String typeName = (String) modelTypeModel.getAttribute("generator");
        String typeClass = (String) modelTypeModel.getAttribute("typeClass");

        if (ModelTypeBasic.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_BASIC.equals(typeClass))
            return ModelTypeBasic.createModelTypeFromModel(domain, modelTypeModel);
        else if (ModelTypeCompound.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_COMPOUND.equals(typeClass))
            return ModelTypeCompound.createModelTypeFromModel(domain, modelTypeModel);
        else if (ModelTypeBean.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_BEAN.equals(typeClass))
            return ModelTypeBean.createModelTypeFromModel(domain, modelTypeModel);
        else if (ModelTypePojo.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_POJO.equals(typeClass))
            return ModelTypePojo.createModelTypeFromModel(domain, modelTypeModel);
        else if (ModelTypeArray.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_ARRAY.equals(typeClass))
            return ModelTypeArray.createModelTypeFromModel(domain, modelTypeModel);
        else if (MappingModelType.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_MAPPING.equals(typeClass))
            return MappingModelType.createModelTypeFromModel(domain, modelTypeModel);
        else if (ModelTypeMap.class.getName().equals(typeName) || ModelXMLUtil.TYPECLASS_MAP.equals(typeClass))
            return ModelTypeMap.createModelTypeFromModel(domain, modelTypeModel);

        throw new Exception("Unknown typeClass '" + typeClass + "' in " + modelTypeModel);
    }

    /**
     * Uses this domain as the target.
     */
    public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception
    {
        return createModelTypeFromModel(modelTypeModel, this);
    }

    /**
     * Generates an XML element for m, using m's type to also render the
     * XML annotations, that is, attribute names and hints.
     *
     * @pre m != null
     * @invariant  m is unchanged
     *
     */
    public static Element toXML(Model m, Document doc)
    {
        // The cast selects the (Object, Document, String) overload, since a bare null would also
        // fit the settings overload; the model is then rendered under its type's name.
        return toXML(m, doc, (String) null);
    }

    public static Element toXML(Model m, Document doc, ModelToXmlSettings settings)
    {
        // With no type and element name given, the model's own type and that type's name are used.
        return toXML(null, m, doc, null, settings);
    }

    /**
     * Translates a structured value object into a XML fragment valid for ModelFactory.
     *
     * @pre topValue = JavaBean || Model || String || Number || Boolean
     * @invariant topValue is unchanged, doc is unchanged.
     */
    public static Element toXML(Object topValue, Document doc, String elName)
    {
        ModelType mt = null;
        return toXML(mt, topValue, doc, elName);
    }

    /**
     * Translates a structured value object into a XML fragment valid for ModelFactory.
     *
     * @pre mt==null || mt.verify(topValue, true);
     * @invariant m, mt are unchanged
     *
     */
    public static Element toXML(ModelType mt, Object topValue, Document doc, String elName)
    {
        return toXML(mt, topValue, doc, elName, null);
    }

    /**
     * The type is taken from the argument, else from a Model value, else for a List a throwaway
     * "?[]" array over an unknown type, neither bound to a domain. The element name comes from
     * elName, then the type name, then "model". XML-capable types render themselves, other models
     * go through ModelTypeCompound, and other values become an element holding their toString
     * text, e.g. Integer 42 with no type or name gives <model>42</model>; a null value without
     * such a type gives null.
     */
    public static Element toXML(ModelType mt, Object topValue, Document doc,
            String elName, ModelToXmlSettings settings) {
        Model m = null;

        if (topValue instanceof Model) {
            m = (Model) topValue;

            if (mt == null) {
                mt = m.getModelType();
            }
        } else if (mt == null && topValue instanceof List<?>) {
            mt = new ModelTypeArray(null,"?[]",new ModelTypeUnknown(null));
        }

        Element top = null;
        String topName;

        if (elName != null) {
            topName = elName;
        } else if (mt != null) {
            topName = mt.getName();
        } else {
            topName = "model";
        }

        if (mt != null && mt instanceof ModelTypeXMLSupport) {
            // Any name containing "[]" after its first character becomes "modelType", even one
            // passed as elName; e.g. a type named "a.b.Foo[]" is rendered under "modelType".
            int index = topName.indexOf("[]");

            // if arrays has already been handled
            if (index > 0) {
                topName = "modelType";
            }

            top = ((ModelTypeXMLSupport) mt).toXML(topValue, topName, doc, settings);
        } else if (m != null) {
            top = ModelTypeCompound.toXML(null, m, topName, doc,
                                          m.getModelDomain(), settings);
        } else if (topValue != null) {
            top = doc.createElement(topName);
            Text valueStr = doc.createTextNode(topValue.toString());
            top.appendChild(valueStr);
        }

        return top;
    }

    protected static Properties findDescription(String typeName) throws IOException
    {
        // Resources come from the thread's context class loader, named "<typeName>.dsc" at the
        // root, e.g. "a.b.Foo.dsc" with the dots kept rather than turned into folders. A missing
        // resource gives null, while a stream that fails to load propagates its IOException.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        String fileName = typeName + ".dsc";

        InputStream is = classLoader.getResourceAsStream(fileName);
        if (is == null) {
            return null;
        }

        Properties p = new Properties();
        p.load(is);
        is.close();

        return p;
    }

    /**
     * @param typeName the name of the model type
     * @param paths the source paths to search
     * @return Properties containing file in .dsc file style or null if not found
     */
    protected static Properties findDescriptionFromSource(String typeName, String[] paths)
    {
        // Paths are tried in order and the first non-null result is returned; null when none
        // matches or paths is empty.
        for (int i=0; i<paths.length; i++)
        {
            Properties p = findDescriptionFromSource(typeName, paths[i]);
            if (p != null)
            {
                return p;
            }
        }
        return null;
    }

    protected static Properties findDescriptionFromSource(String typeName, String path)
    {
        // lookup in source files is not supported
        return null;
    }
}
