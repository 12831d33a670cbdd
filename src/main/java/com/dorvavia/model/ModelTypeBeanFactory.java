package com.dorvavia.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds bean model types for classes and List-typed generics, and list element types through the
 * domain.
 */
public class ModelTypeBeanFactory {
    
    /**
     * Types currently being created, keyed by name, so that circular
     * references don't get into infinite loops.
     */
    private Map<String, ModelType> _inProgress = new HashMap<>();

    /**
     * Creates a model type given a generic type.
     * 
     * @param type The type to model
     * @param addAll If true, all bean methods are added, otherwise only those
     * of ModelTypeDescription interfaces.
     * @return The created model type
     */
    ModelType createModelType(ModelDomain domain, Type type, boolean addAll) {
    	// A Class uses its binary name. Other types use toString(), e.g.
    	// "java.util.List<java.lang.String>".
    	String name; 
    	if (type instanceof Class) {
    	    name = ((Class) type).getName();
    	} else {
    	    name = type.toString();
    	}

        if (_inProgress.get(name) != null) {
            return _inProgress.get(name);
    	}
        
        if (type instanceof Class) {
            // Plain classes become bean types registered in the domain under that name.
            ModelType mt = new ModelTypeBean(domain, name, (Class) type, addAll);
            domain.addModelType(mt);
            if (_inProgress.get(name) != null) {
                _inProgress.remove(name);
	        }
            return mt;
        } else if (type instanceof ParameterizedType) {
        	ParameterizedType ptype = (ParameterizedType) type;
        	// Only List-based parameterized types are handled, and the element type comes from the
        	// first type argument. Non-class arguments, such as wildcards or nested generics, fall
        	// back to the "?" type under the raw list name.
        	if ((ptype.getRawType() instanceof Class) && List.class.isAssignableFrom((Class) ptype.getRawType())) {
                Class<?> listType = (Class) ptype.getRawType();
            	Type nestedType = ptype.getActualTypeArguments()[0];
            	if (nestedType instanceof Class) {
            	    ModelType arrayType = domain.getOrCreateModelTypeBean((Class) nestedType, addAll);
        	        return new ModelTypeArray(domain, ptype.toString(), arrayType);
            	} else {
        	        return new ModelTypeArray(domain, listType.getName(), domain.getModelType("?"));
            	}
        	}
        }
        // Arrays, wildcards, type variables and non-List generics end here.
        throw new RuntimeException("Do not know what to do with " + type.toString()); 
    }
}
