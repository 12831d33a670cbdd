/*
 * Array model type for configuration whose element type can be replaced once. When elements are
 * read from XML, each may name a more specific type through a typeName attribute. That type is
 * looked up in the domain first, and otherwise by loading the named class through the shared
 * ModelConfig.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeArray;

import java.util.Map;

import org.w3c.dom.Element;

public class ConfigModelTypeArray extends ModelTypeArray {

	/**
	 * Set by setArrayType so the element type can change only once; read and written under the
	 * instance lock.
	 */
	private boolean froozen = false;
	private final ModelConfig typeResolver;
	
	public ConfigModelTypeArray(ModelConfig typeResolver, ModelDomain domain, String name) {
		super(domain, name, domain.getModelType("?"));
		this.typeResolver = typeResolver;
	}

	public void setArrayType(ModelType arrayType) {
		synchronized(this) {
			if(froozen)
				throw new RuntimeException("Atempt to modify model type after type is frozen");
			this._arrayType = arrayType;
			froozen = true;
		}
	} 

	@Override
	protected Object childFromXML(ModelDomain domain, ModelStoreFactory msf, Map xmlSettings, ModelType subMt, Element subElement) {
		String typeName = subElement.getAttribute("typeName");
		// DOM getAttribute returns an empty string for a missing attribute, so elements without
		// typeName keep the declared element type.
		if (typeName != null && typeName.length() > 0) {
			ModelType modelType = domain.getModelType(typeName, false, false);
			if (modelType == null) {
				try {
					modelType = typeResolver.configurationType(Class.forName(typeName));
				} catch (ClassNotFoundException e) {
					throw new ConfigurationRuntimeException("Invalid typeName " + typeName, e);
				}
			}
			
			if (subMt instanceof ConfigModelTypeCompound) {
				if (!(modelType instanceof ConfigModelTypeCompound)) {
					throw new ConfigurationRuntimeException("Invalid typeName parameter, can not assign " + modelType.getName() + " to " + subMt.getName());
				}

				Class<?> requiredClass = (Class<?>) subMt.getAttribute(null, ConfigModelTypeCompound.TAG_CLASS);
				Class<?> actualClass = (Class<?>) modelType.getAttribute(null, ConfigModelTypeCompound.TAG_CLASS);

				// The named class must equal or extend the declared one: a declared Number with
				// typeName java.lang.Integer passes, while the reverse fails.
				if(!requiredClass.isAssignableFrom(actualClass)) {
					throw new ConfigurationRuntimeException("Invalid typeName parameter, can not assign " + actualClass.getName() + " to " + requiredClass.getName());
				}
				subMt = modelType;
			} else {
				// For element types that are not configuration compounds, the named type replaces
				// the declared one without any class check.
				subMt = modelType;
			}
		}
		return super.childFromXML(domain, msf, xmlSettings, subMt, subElement);
	}
}
