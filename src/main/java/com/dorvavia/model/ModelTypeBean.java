package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to create model type from a restricted Java Bean interface.
 */
@PublicApi
public class ModelTypeBean extends ModelTypePojo {

    /**
     * Boolean, when true means add all bean methods, not just those of
     * ModelTypeDescription interfaces.
     */
    public static final String ATTR_ADDALLFLAG = "addAll";
    boolean _addAll;

    /**
     * Creates an instance of ModelTypeBean from the given interface, including
     * all getters and setters of the given bean in the generated model type.
     */
    public ModelTypeBean(ModelDomain domain, Class<?> beanInterface) {
        this(domain, null, beanInterface, true);
    }
    
    public ModelTypeBean(ModelDomain domain, String name, Class beanInterface, boolean addAll) {
	this(domain, name, null, beanInterface, addAll);
    }

    /**
     * The Java type passed up is beanClass when given, otherwise beanInterface. Interface
     * discovery is restricted only when addAll is false.
     */
    public ModelTypeBean(ModelDomain domain, String name, Class beanClass, Class beanInterface, boolean addAll) {
	super(domain, generateName(name, beanClass, beanInterface), 
	      (beanClass != null) ? beanClass : beanInterface, 
	      discoverPublicInterfaces(beanClass, beanInterface, !addAll), null, !addAll);

	// Clean away any non-interfaces from interface list, just 
	// in case beanInterface was a class
	if (_publicInterfaces != null) {
	    // The set drops duplicates found through several paths, but the order of the resulting
	    // array is not kept.
	    HashSet<Class<?>> actualInterfaces = new HashSet<Class<?>>();
	    
	    for (int i = 0 ; i < _publicInterfaces.length; i++) {
		if (_publicInterfaces[i].isInterface())
		    actualInterfaces.add(_publicInterfaces[i]);
	    }
	    
	    _publicInterfaces = actualInterfaces.toArray(new Class<?>[actualInterfaces.size()]);
	}
	
	_addAll = addAll;
    }

    /**
     * An explicit name wins, then the bean class name, then the interface name. With all three
     * null this throws NullPointerException before discoverPublicInterfaces can report the missing
     * class.
     */
    static String generateName(String name, Class<?> beanClass, Class<?> beanInterface) {
	if (name == null) {
	    if (beanClass != null)
		name = beanClass.getName();
	    else
		name = beanInterface.getName();
	}
	return name;
    }


    /**
     * With checkArgs false (addAll) the class or interface itself is used. A plain class without
     * DescribesModelType contributes the description interfaces in its hierarchy. Otherwise
     * beanInterface is used when given.
     */
    static Class<?>[] discoverPublicInterfaces(Class<?> beanClass, Class<?> beanInterface, boolean checkArgs) {
	Class<?>[] interfaces = null;
	Class<?> classOrInterface = (beanClass != null) ? beanClass : beanInterface;
	
	if (classOrInterface == null)
	    throw new IllegalArgumentException("Can't create ModelTypeBean without bean class or interface");

	if (checkArgs && !classOrInterface.isInterface() && !classOrInterface.isPrimitive() && 
	    !classOrInterface.isAnnotationPresent(DescribesModelType.class))
	{
	    interfaces = findModelTypeDescriptionInterfaces(classOrInterface).toArray(new Class[0]);
	} else if (!checkArgs) {
	    interfaces = new Class[] { classOrInterface };
	} else if (beanInterface != null) {
	    interfaces = new Class[] { beanInterface };
	}
	// Never returns null, so callers may iterate directly.
	if (interfaces == null) { // On first round we didn't find anything
	    interfaces = new Class[0];
	}
	return interfaces;
    }

    /**
     * Returns all interfaces of klass and its superclasses that end with
     * ModelTypeDescription or are annotated with DescribesModelType. An interface
     * implementing ModelTypeDescription directly is returned itself.
     */
    static Set<Class<?>> findModelTypeDescriptionInterfaces(Class<?> klass) {
	HashSet<Class<?>> interfaces = new HashSet<Class<?>>();
	
	if (klass != null) {
	    Class<?> [] ints = klass.getInterfaces();
	    
	    for (int j = 0; j < ints.length; j++) {
		String intName = ints[j].getName();

		// A type directly implementing ModelTypeDescription contributes itself, not the marker
		// interface.
		if (intName.equals(ModelTypeDescription.class.getName())) {
		    interfaces.add(klass);
		} else if (intName.endsWith("ModelTypeDescription")) {
		    interfaces.add(ints[j]);
		} else if (ints[j].isAnnotationPresent(DescribesModelType.class)) {
		    interfaces.add(ints[j]);
		} else {
		    // Might be a secondary interface in hierarchy that ends with ModelTypeDescription
		    interfaces.addAll(findModelTypeDescriptionInterfaces(ints[j]));
		}
	    }
	}
	
	// The superclass walk picks up interfaces of inherited classes. An interface has no
	// superclass, so recursion over interfaces stops.
	if (klass.getSuperclass() != null) {
	    interfaces.addAll(findModelTypeDescriptionInterfaces(klass.getSuperclass()));
	}
	
	return interfaces;
    }

    /**
     * Returns interfaces defining this type, if any.
     */
    public List getInterfaces() {
	return Arrays.asList(getPublicInterfaces());
    }

    static ModelTypeCompound createOwnTypes(ModelDomain domain) {
        Class<?> javaClass = ModelTypeBean.class;
        ModelTypeCompound _myModelType;
        
        // The lock is the class object, shared by all domains, so concurrent callers can't
        // interleave creating and registering the descriptive type.
        synchronized (javaClass) {
            _myModelType = ModelTypeCompound.createOwnTypes(domain, javaClass);
            ModelType stringType = domain.getModelType(String.class.getName());
            long modifiers = 3L;
            _myModelType.addAttribute("beanClass", stringType, modifiers, "Interface or Class name this type is based on");
            _myModelType.addAttribute(ATTR_ADDALLFLAG, stringType, modifiers, 
                    "If true, add all bean methods and fields. If false, add only if interface name ends with ModelTypeDescription. Super interfaces are checked as well");
            domain.addModelType(_myModelType);
        }

        return _myModelType;
    }
    
    /**
     * Returns this type represented as model.
     */
    public Model getModelTypeAsModel() {
        ModelType my = getModelDomain().getModelType(getClass().getName());
        if (my == null) {
            my = createOwnTypes(getModelDomain());
        }

        ModelWrite modelWrite = (ModelWrite) ModelTypeCompound.getModelTypeAsModel(my, this, 
	    ModelXMLUtil.TYPECLASS_BEAN, true);
	modelWrite.setAttribute("beanClass", _beanClass.getName());
	// Stored as "true" or "false". On reading, a missing value or any text but "true" (ignoring
	// case) gives false.
	modelWrite.setAttribute(ATTR_ADDALLFLAG, String.valueOf(_addAll));

	return modelWrite;
    }

    public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception {
	Boolean flag = new Boolean((String) modelTypeModel.getAttribute(ATTR_ADDALLFLAG));
	boolean addAll = flag.booleanValue();
	String beanClassName = (String) modelTypeModel.getAttribute("beanClass");
	Class<?> beanInterface = getClass(beanClassName);

	String typeName = (String) modelTypeModel.getAttribute("typeName");
	// A stored name equal to the type model's own type name is treated as absent, so the name is
	// derived from the bean class.
	if (typeName != null && typeName.equals(modelTypeModel.getModelType().getName())) {
	    typeName = null;
	}
        // The stored beanClass is passed as the interface argument, with no separate bean class.
        ModelTypeBean mtb = new ModelTypeBean(domain, typeName, beanInterface, addAll);
        mtb.populateModelTypeFromModel(domain, modelTypeModel);
        return mtb;
    }
    
}
