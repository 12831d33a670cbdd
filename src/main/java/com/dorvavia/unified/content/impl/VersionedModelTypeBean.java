/*
 * Builds a bean model type from an interface carrying Name and Version annotations and keeps both
 * as static attributes. On XML export it renames the outermost element to the annotated name and
 * adds a modelVersion attribute, which VersionDispatchModelType reads back to choose the type
 * version.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelToXmlSettings;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelWrite;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionedModelTypeBean extends ModelTypeBean {
	public static final String UNIFIED_CONTENT_NAME = "p.unifiedName";
	public static final String UNIFIED_CONTENT_VERSION = "p.unifiedVersion";
	
	public VersionedModelTypeBean(ModelDomain domain,
			Class<?> beanClass, Class<?> beanInterface) {
		super(domain, beanInterface.getName(), beanClass, beanInterface, true);
		addNameAndVersionIfExists(domain, beanInterface);
	}

	public VersionedModelTypeBean(ModelDomain modelDomain, Class<?> beanInterface) {
		this(modelDomain, null, beanInterface);
	}

	/**
	 * Both annotations are required; an interface missing either one is rejected, so every
	 * instance holds both static attributes.
	 */
	private void addNameAndVersionIfExists(ModelDomain domain, Class<?> beanInterface) {
		Name name = beanInterface.getAnnotation(Name.class);
		Version version = beanInterface.getAnnotation(Version.class);
		
		if(name != null && version != null) {
			_staticAttributes.put(UNIFIED_CONTENT_NAME, name.value());
			_staticAttributes.put(UNIFIED_CONTENT_VERSION, version.value());
		} else {
			throw new IllegalArgumentException("Not a versioned bean");
		}
	}

	/**
	 * Example: modelName("order", 3) gives "order_v3".
	 */
	public static String modelName(String name, int version) {
		return name + "_v" + version;
	}
	
    @Override
    public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings) {
    	
    	// The copy turns on renaming and the version attribute unless the caller already passed
    	// versioned settings that switch them off.
    	VersionedModelToXmlSettings versionedSettings = new VersionedModelToXmlSettings(settings);
    	
    	if (versionedSettings.overwriteName()) {
    		// Override the name if we have a real name
    		String realName = (String) _staticAttributes.get(UNIFIED_CONTENT_NAME);
    		if(!StringUtil.isEmpty(realName)) {
    			name = realName;
    		}
    	}
    	
        // Children are written with enterBean() settings, which turn off renaming and the version
        // attribute, so a nested versioned bean gets neither and only the outer element is
        // stamped.
        Element originalXml = super.toXML(data, name, doc, versionedSettings.enterBean());
        
        if(versionedSettings.includeVersion()) {
        	// Add versioning to modelVersion attribute
        	originalXml.setAttribute("modelVersion", String.valueOf(_staticAttributes.get(UNIFIED_CONTENT_VERSION)));
        }
        
    	return originalXml;
    }

    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore) {
        // With no name given, a default path from buildPath names both the new store and the model
        // write.
        if(name == null) {
            name = buildPath(name, null);
        }
        
        myStore = modelStoreFactory.newModelStore(this, name, myStore);
        
        return modelStoreFactory.newModelWrite(this, myStore, name);
    }
}
