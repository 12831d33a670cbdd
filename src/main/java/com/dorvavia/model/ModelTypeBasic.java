/*
 * Models values that convert to and from strings by delegating to a StringConverter chosen at
 * construction: an explicit converter first, then one named by a StringConverterClass annotation
 * on the value class, and finally one that calls the class's public String constructor. toXML
 * writes the exported string as element text, and fromXML collects text children and imports them
 * again. getModelTypeAsModel describes the type as a compound model holding the class, converter
 * and generator names. The static createModelTypeFromModel reverses this, rebuilding the converter
 * and reflectively calling a matching constructor of the generator class.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is the model type for basic data, which may be
 * converted to/from strings.
 */
@PublicApi
public class ModelTypeBasic extends ModelTypeAbstract {


    /**
     * Attribute in the type's own model that holds the value class name; it is written by
     * getModelTypeAsModel and read by createModelTypeFromModel.
     */
    public static final String ATTR_CLASSNAME = "class";
    /**
     * Attribute holding the name of the string converter class.
     */
    public static final String ATTR_CONVERTER_CLASSNAME = "stringConverter";


    protected static final int PROTOCOL_VERSION = 1;

    /**
     * Marked transient, so Java serialization skips it, while _className keeps the name.
     */
    protected transient Class _class;
    /**
     * Constructor that can create object from string
     */
    protected transient Constructor _stringConstructor;

    /**
     * Name of the class.
     */
    protected String _className;

    /**
     * Per-instance string converter implementation.
     */
    private StringConverter _stringConverter;
    
    /**
     * The type is named after the fully qualified class name, so cl must be non-null here.
     */
    public ModelTypeBasic(ModelDomain domain, Class cl) {
        this(domain, cl.getName(), cl);
    }

    public ModelTypeBasic(ModelDomain domain, String name, Class cl) {
        this(domain, name, cl, null);
    }
    
    /**
     * Either name or cl must be non-null, since a null name falls back to cl.getName().
     */
    public ModelTypeBasic(ModelDomain domain, String name, Class cl, StringConverter stringConverter) {
	super(domain, (name != null) ? name: cl.getName());
	_class = cl;
	// _class may be null; _className then stays null, and equalsBasic returns false for every
	// value.
	if (_class != null)
	    _className = _class.getName();

	// After this block _stringConverter is never null: either the annotation converter is created,
	// its creation throws, or the constructor-based fallback is used.
	if (stringConverter == null) {
	    _stringConverter = createConverterFromAnnotation(domain, name, cl);            
	    
	    if (_stringConverter == null) {
	        // When cl is null or has no public String constructor, this fallback reports no
	        // import/export support, so toXML uses String.valueOf and fromXML returns the raw
	        // text.
	        _stringConverter = new StringConverterUsingConstructor(cl);
	    }
	} else {
	    _stringConverter = stringConverter;
	}
    }
   
    @SuppressWarnings("unchecked")
    private StringConverter createConverterFromAnnotation(ModelDomain domain, String name, Class<?> cl) {
        StringConverter stringConverter = null;
        
        if (cl != null) {
            StringConverterClass annotation = cl.getAnnotation(StringConverterClass.class);
            
            if (annotation != null) {
                try {
                    // The annotated converter needs a public constructor taking ModelDomain; a
                    // missing constructor or an exception inside it is rethrown as a
                    // RuntimeException that names the type.
                    stringConverter = annotation.value().getConstructor(ModelDomain.class).
                            newInstance(domain);
                } catch (Exception e) {
                    throw new RuntimeException("Can't create string converter for " + name + 
                            " using " + annotation.value(), e);
                }
            }
        }
        
        return stringConverter;
    }

    public boolean equalsBasic(Object o) {
	if (_class == null) // Don't know it, so never equal
	    return false;
	// isInstance accepts subclass instances too, so an Integer matches a type built for Number.
	return _class.isInstance(o);
    }

    public String toString(Object o) {
        // java.lang.* values are printed as is, other values only by their class name
	if (o != null) {
	    // Example: Integer 5 prints as '5' and a java.util.Date prints as 'java.util.Date'; the
	    // prefix test also matches subpackages such as java.lang.reflect.
	    if (o.getClass().getName().startsWith("java.lang")) {
		return "'" + o.toString() +"'";
	    } else {
		return "'" + o.getClass().getName() +"'";
	    }
	} else 
	    return getName();
    }

    /**
     * Returns name of the class. Used to reconstruct the type via Model.
     */
    public String getClassName()  throws ClassNotFoundException{
	return _className;
    }

    public boolean hasStringExportImportSupport() {
        // These three methods delegate to the converter fixed at construction.
        return _stringConverter.hasStringExportImportSupport();
    }
    
    public Object importFromString(String value) {
        return _stringConverter.importFromString(value);
    }

    public String exportToString(Object value) {
        return _stringConverter.exportToString(value);
    }

    public boolean isBasic() {
	return true;
    }

    public Class getBasicClass() {
	return _class;
    }

    public void setAttribute(Model model, String name, Object value) {
        // Both setAttribute overloads always throw.
        throw new RuntimeException("Basic types can't have their values set");
    }
    
    public void setAttribute(Model model, String groupName, String name, Object value) {
        throw new RuntimeException("Basic types can't have their values set");
    }

    public Element toXML(Object data, String name, Document doc) {
        
        ModelToXmlSettings settings = getDefaultModelToXmlSettings();
        
        return toXML(data, name, doc, settings);
    }

    private ModelToXmlSettings getDefaultModelToXmlSettings() {
        ModelToXmlSettings settings = new ModelToXmlSettings();
        // Type names are turned on; all other settings keep the ModelToXmlSettings defaults.
        settings.setIncludeTypeNames(true); // default
        return settings;
    }
    
    public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings) {
	Element attr = doc.createElement(name);

	// A null settings argument behaves like the two-argument toXML.
	if (settings == null) {
	     settings = getDefaultModelToXmlSettings();
	}
	
	ModelXMLUtil.addTypeInfo(this, attr, settings.includeTypeNames(), 
	    settings.includeTypeClass());

	// A null value produces an element with only type info, so fromXML later hands the converter
	// an empty string instead of null.
	if (data != null) {
	    String s;
	    
	    // The string form chosen here must match what fromXML does: with converter support it is
	    // imported again, and without it the text comes back unconverted.
	    if (hasStringExportImportSupport()) {
		s = exportToString(data);
	    } else {
		s = String.valueOf(data);
	    }
	    
	    Text valueStr = doc.createTextNode(s);
	    attr.appendChild(valueStr);
	}
	return attr;
    }

    public Object fromXML(Element node, ModelWrite modelWrite, ModelDomain domain, 
			  ModelStoreFactory storeFactory, Map xmlSettings) {
	StringBuilder buf = new StringBuilder();
	NodeList chs = node.getChildNodes();
	// All Text children are concatenated, and since CDATASection is a DOM Text subtype, CDATA
	// counts as text; comments are skipped, and any other node, such as a child element, aborts.
	for (int i = 0; i < chs.getLength(); i++) {
	    Node ch = chs.item(i);
	    if (ch instanceof Text) {
		buf.append(ch.getNodeValue());
	    } else if (!(ch instanceof Comment)) {
                String content;
                
                try {
                    // The whole node is serialised for the error message; if that fails,
                    // node.toString() is used instead.
                    content = ModelXMLUtil.toString(node, false, "UTF-8");
                } catch (Exception e) {
                    content = node.toString();
                }
                
	       throw new RuntimeException("Invalid content for basic model type: " + 
	           content);
	    }
	}
	if (hasStringExportImportSupport())
	    return importFromString(buf.toString());
	else
	    return buf.toString();
    }

    /**
     * Creates ModelTypeCompound it self. Used by subclasses
     * to supply own type for modeling itself. The created type is added to the domain.
     * @param domain Domain where to create the model type
     * @param typeClass The ModelTypeBasic class this type will represent
     * @return Created ModelTypeCompound
     */
    public static ModelTypeCompound createOwnTypes(ModelDomain domain, Class<? extends ModelTypeBasic> typeClass) {
        // The describing compound type is named after the concrete subclass, so each subclass gets
        // its own type in the domain.
        ModelTypeCompound _myModelType = new ModelTypeCompound(domain, typeClass.getName());
        addStandardAttributes(_myModelType);
        ModelType stringType = domain.getModelType(String.class.getName());
        long modifiers = 3L;
        _myModelType.addAttribute(ATTR_CLASSNAME, stringType, modifiers, "Name of Java class implementing data");
        _myModelType.addAttribute(ATTR_CONVERTER_CLASSNAME, stringType, modifiers, "Name of Java class implementing string conversion");
        // Registering the type lets later getModelTypeAsModel calls find it instead of building it
        // again.
        domain.addModelType(_myModelType);
        return _myModelType;
    }
    
    public Model getModelTypeAsModel() {
        // The describing type is looked up by runtime class name and created only on first use.
        ModelType my = getModelDomain().getModelType(getClass().getName());
        if (my == null) {
            my = createOwnTypes(getModelDomain(), getClass());
        }

        ModelWrite modelWrite = new ModelBase(getModelDomain(), my);
        // ModelTypeBasic.class is passed even for subclasses; the actual subclass is recorded
        // separately in the "generator" attribute.
        setStandardAttributes(modelWrite, getName(), ModelXMLUtil.TYPECLASS_BASIC, ModelTypeBasic.class);
        
        if (_class != null) {
            modelWrite.setAttribute(ATTR_CLASSNAME, _class.getName());
        }

        if (_stringConverter != null) {
            modelWrite.setAttribute(ATTR_CONVERTER_CLASSNAME, _stringConverter.getClass().getName());
        }

        // createModelTypeFromModel reads this attribute to choose which class to instantiate.
        modelWrite.setAttribute("generator", getClass().getName());
        return modelWrite;
    }

    /**
     * The converter class is loaded through the context class loader. The no-arg constructor is
     * tried first, the one taking the value Class second and the one taking a ModelDomain third.
     * Only a missing constructor triggers the fallback; exceptions thrown by the constructor
     * propagate.
     */
    public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception {
        Class valueClass = getClass((String) modelTypeModel.getAttribute(ATTR_CLASSNAME));
        String converterClassName = (String) modelTypeModel.getAttribute(ATTR_CONVERTER_CLASSNAME);
        StringConverter stringConverter = null;
        
        // With no converter name, stringConverter stays null, and the chosen generator constructor
        // receives null for it; ModelTypeBasic's own constructor then picks its converter by
        // annotation or String-constructor fallback.
        if (converterClassName != null) {
            @SuppressWarnings("unchecked") 
            Class<? extends StringConverter> converterClass = (Class<? extends StringConverter>)
                    Thread.currentThread().getContextClassLoader().
                        loadClass(converterClassName);
            
            Constructor<? extends StringConverter> constructor;  
            
            try {
                constructor = converterClass.
                    getConstructor();
                
                stringConverter = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                try {
                    constructor = converterClass.getConstructor(Class.class);
                    stringConverter = constructor.newInstance(valueClass);
                } catch (NoSuchMethodException e2) {
                    try {
                        constructor = converterClass.getConstructor(ModelDomain.class);
                    } catch (NoSuchMethodException e3) {
                        throw new RuntimeException("Can't find a usable constructor (no-arg, taking a Class or taking a ModelDomain) for " + 
                            "string converter class '" + converterClassName + "'", e);
                    }
                    
                    stringConverter = constructor.newInstance(domain);
                }
            }
        }
        
        String typeName = (String) modelTypeModel.getAttribute("generator");
        Class<?> generatorClass;
	if (typeName != null) {
            // Loading through the context class loader lets generator and converter classes come
            // from application class paths.
            generatorClass = Thread.currentThread().getContextClassLoader().
                    loadClass(typeName);
        } else {
            generatorClass = ModelTypeBasic.class;
        }

        // The order matches the four-argument ModelTypeBasic constructor: domain, name, value
        // class, converter.
        Object[] args = new Object[] { domain, modelTypeModel.getAttribute("typeName"), valueClass, stringConverter };
        Constructor<?>[] constructors = generatorClass.getConstructors();

        NEXT_CONSTRUCTOR:
        for (Constructor<?> constructor: constructors) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            
            // Only four-parameter public constructors are tried; a null argument matches any
            // parameter type, and a non-null one must be assignable from its runtime class. The
            // first match in getConstructors order wins, and that order is unspecified by the JDK.
            if (parameterTypes.length == args.length) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null || parameterTypes[i].isAssignableFrom(args[i].getClass())) {
                        continue;
                    } else {
                        continue NEXT_CONSTRUCTOR;
                    }
                }

                // Exceptions thrown by the chosen constructor propagate to the caller.
                return (ModelType) constructor.newInstance(args);
            }
        }
        
        // Reached when no public four-argument constructor of the generator accepts these
        // arguments.
        throw new IllegalArgumentException("Can't create model type from model " + modelTypeModel);
    }

    public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception {
	return createModelTypeFromModel(getModelDomain(), modelTypeModel);
    }

    /**
     * Fallback converter that reflects on a public single-String constructor of the value class.
     */
    public static class StringConverterUsingConstructor implements StringConverter {
        /**
         * Constructor that can create object from string
         */
        private Constructor _stringConstructor;

        public StringConverterUsingConstructor(Class klazz) {
            try {
                if (klazz != null) {
                    // Any lookup failure leaves the constructor null, which turns off
                    // import/export support.
                    _stringConstructor = klazz.getConstructor(new Class[] {String.class});
                }
            } catch (Exception e) {}            
        }
        
        public Object importFromString(String value) {
            if (_stringConstructor != null) {
                try {
                   // Example: for Integer, "42" yields 42, while "x" throws inside the constructor
                   // and gives null.
                   Object obj = _stringConstructor.newInstance(new Object[] { value });
                   return obj;
                } catch (Exception e) {
                	return null;
                }
            } else 
            	return null;
        }

        public String exportToString(Object value) {
            // Export uses toString, so round trips only hold where the String constructor accepts
            // toString output.
            return value.toString();
        }

        public boolean hasStringExportImportSupport() {
            return _stringConstructor != null;
        }
    }
    
    /**
     * Interface for converting a string-able type. This is used in the model
     * type implementation to export and import member data.
     * 
     * @param <T> The type this is intended for.
     */
    @PublicApi public interface StringConverter<T> {

        /**
         * Returns object imported from a string representation.
         */
        T importFromString(String value);

        /**
         * Returns a string representation of an object of this type. 
         */
        String exportToString(T value);

        /**
         * Returns true if this converter supports string import and export.
         */
        boolean hasStringExportImportSupport();

    }

    /**
     * Sets a StringConverter to be used to import/export a 
     * string-able type. The converter class needs a public constructor
     * taking a ModelDomain.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface StringConverterClass {
        
        /**
         * The named class needs a public constructor taking ModelDomain, as
         * createConverterFromAnnotation requires.
         */
        Class<? extends StringConverter> value();
        
    }

}
