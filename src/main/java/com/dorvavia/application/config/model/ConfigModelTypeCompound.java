/*
 * Model type for a configurable bean class, named after the class's full name. It carries as
 * attributes the class itself and a reason the class cannot be instantiated. Both are answered
 * straight from fields by the getAttribute overrides, which ConfigModelTypeArray and fromXML use
 * to compare bean classes. When XML is read, a typeName attribute on the node may pick a subclass
 * type, found in the domain or by loading the class through the shared ModelConfig.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.w3c.dom.Element;

public class ConfigModelTypeCompound extends ModelTypeCompound {

    private final ModelConfig typeResolver;
    private final Class<?> beanClass;
    /**
     * Null when none of the constructor's checks apply; otherwise a short explanation chosen by
     * the first check that fails.
     */
    private final String abstractReason;
    
    static final String TAG_CLASS = "p.class";
    static final String TAG_ABSTRACT = "p.abstract";
    
    public ConfigModelTypeCompound(ModelConfig typeResolver, ModelDomain domain, Class<?> clazz) {
        super(domain, clazz.getName());
        this.beanClass = clazz;
        this.typeResolver = typeResolver;

        addAttribute(TAG_CLASS, domain.getModelType("java.lang.Class"), 9L, "The bean class of this model type");
        setStaticAttribute(TAG_CLASS, clazz);
        
        addAttribute(TAG_ABSTRACT, domain.getModelType("java.lang.String"), 9L, "The reason (if any) that this class is abstract");
        
        // java.lang.Object has no attributes at all, so it can not be configured;
        // allowing it would let any xml file base a bean on Object.
        if (Modifier.isAbstract(clazz.getModifiers())) {
            // Interfaces carry the abstract modifier too, so they are caught here before the
            // constructor check.
            abstractReason = "it is abstract"; 
        } else if (!hasPublicConstructor(clazz)) {
            abstractReason = "it has no public no-arg constructor"; 
        } else if (Object.class == clazz) { 
            abstractReason = "it is not allowed (since object is known to have no attributes)"; 
        } else { 
            abstractReason = null;
        }
    }
    
    /**
     * getConstructors returns only public constructors, so this looks for a public one with zero
     * parameters; a non-static inner class fails because its constructors take the enclosing
     * instance.
     */
    private boolean hasPublicConstructor(Class<?> clazz) {
        for (Constructor<?> c : clazz.getConstructors()) {
            if (c.getParameterTypes().length == 0) {
                return true;
            }
        }
        
        return false;
    }

	@Override
	public Object getAttribute(Model m, String groupName, String name) {
		// Answered from fields ahead of the inherited lookup, and only for the ungrouped name; any
		// other group falls through to super.
		if (groupName == null && TAG_CLASS.equals(name)) {
			return beanClass;
		}
		if (groupName == null && TAG_ABSTRACT.equals(name)) {
			return  abstractReason;
		}
		
		return super.getAttribute(m, groupName, name);
	}
	
	@Override
	public Object getAttribute(Model m, String name) {
		if (TAG_CLASS.equals(name)) {
			return beanClass;
		}
		if (TAG_ABSTRACT.equals(name)) {
		    return  abstractReason;
		}
		
		return super.getAttribute(m, name);
	}

	
	@Override
	public Object fromXML(Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings) {
		ModelType mt = this;
		String typeName = node.getAttribute("typeName");
		// An absent typeName reads as an empty string, which leaves mt as this type.
		if (typeName != null && typeName.length() > 0) {
			ModelType modelType = domain.getModelType(typeName, false, false);
			if (modelType != null){
				mt = modelType;
			} else {
				try {
					mt = typeResolver.configurationType(Class.forName(typeName));
				} catch (ClassNotFoundException e) {
					throw new ConfigurationRuntimeException("invalid typeName " + typeName, e);
				}
			}
			Class<?> thisClass =  (Class<?>) getAttribute(null, ConfigModelTypeCompound.TAG_CLASS);
			Class<?> thatClass = (Class<?>) mt.getAttribute(null, ConfigModelTypeCompound.TAG_CLASS);
			
			// The chosen type's class must equal or extend this type's class, so a typeName naming
			// an unrelated bean is rejected before any content is read.
			if(!thisClass.isAssignableFrom(thatClass)) {
				throw new ConfigurationRuntimeException("Invalid typeName parameter, can not assign " 
						+ thatClass.getName() + " to " + thisClass.getName());
			}
		}
		// Passes the chosen type, which is this type when typeName is absent or empty, to the
		// inherited overload that takes the type explicitly.
		return fromXML(mt, node, m, domain, msf, xmlSettings);
	}
}
