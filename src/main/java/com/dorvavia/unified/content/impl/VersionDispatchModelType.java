/*
 * Reads XML for a family of versioned model types by picking one type per element from the
 * element's modelVersion attribute. The constructor builds a version-to-type-name map once.
 * fromXML then looks up the type and passes the element to ModelXMLUtil.fromXMLDispatcher. Apart
 * from the name and the array and compound flags, the other ModelType methods throw
 * UnsupportedOperationException or return null.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelToXmlSettings;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelTypeXMLSupport;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.ModelXMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionDispatchModelType implements ModelType, ModelTypeXMLSupport {

	private String _name;
	
	
	public String getName() {
		return _name;
	}

	public boolean isArray() {
		return false;
	}
	

	public boolean isCompound() {
		return false;
	}

	
	/**
	 * Keys are Integer.toString of each type's version and values are model type names; a later
	 * type with the same version replaces the earlier one.
	 */
	private final Map<String, String> _versionToModelType;
	
	public VersionDispatchModelType(String name, String[] modelTypeNames, ModelDomain domain) {
		_name = name;
		_versionToModelType = new HashMap<String, String>();
		
		for (String modelTypeName : modelTypeNames) {
			// Each name must resolve in the domain and carry an Integer under
			// UNIFIED_CONTENT_VERSION, as VersionedModelTypeBean sets from its Version annotation.
			ModelType modelType = domain.getModelType(modelTypeName);
			
			// All model types for a version dispatcher must be versioned, lets fetch their version ..
			Integer version = (Integer)
				modelType.getStaticAttribute(VersionedModelTypeBean.UNIFIED_CONTENT_VERSION);
			
			// Remember the mapping from version to model type name
			_versionToModelType.put(version.toString(), modelTypeName);
		}
	}
	
	

	/**
	 * The type is looked up in the domain passed here on every call, so that domain must hold the
	 * names the constructor saw. Example: with {"1" -> "a_v1", "2" -> "a_v2"}, modelVersion="2" is
	 * parsed by a_v2, and an element without the attribute by a_v1.
	 */
	public Object fromXML(Element node, ModelWrite m, ModelDomain domain,
			ModelStoreFactory msf, Map xmlSettings) {
		
		ModelType versionedModelType = null;

		// Fetch the element name..
		String name = node.getNodeName();
		
		// Fetch the version attribute ..
		String version = node.getAttribute("modelVersion");
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so this
		// catches elements written without a version.
		if(version.length() == 0) {
			// Assume version 1 is default for backwards compatibility
			version = "1";
		}
		
		// Perform lookup based on version ..
		String versionedModelTypeName = _versionToModelType.get(version);
		
		// Keys are compared as text, so modelVersion="02" misses the key "2" and ends in the
		// exception below, like any version with no registered type.
		if(null != versionedModelTypeName) {
			versionedModelType = 
				domain.getModelType(versionedModelTypeName);
		}
		
		// Verify that we were able to find an implementation matching the requested element & version ..
		if (versionedModelType == null) {
			throw new IllegalArgumentException("Invalid element/version pair '" + name + "' / '" + version + "'");
		}
		
		// Dispatch the content to the correct model type for this element & version pair ...
		return ModelXMLUtil.fromXMLDispatcher(node, versionedModelType, m, domain, msf, xmlSettings);
	}

	/**
	 * From here on, every method except getModelDomain and the three-argument newInstance throws
	 * UnsupportedOperationException; those two return null.
	 */
	public String exportToString(Object value) {
		throw new UnsupportedOperationException();
	}

	public ModelType getArrayType() {
		throw new UnsupportedOperationException();
	}

	public Object getAttribute(Model m, String name) {
		throw new UnsupportedOperationException();
	}

	public Object getAttribute(Model m, String groupName, String name) {
		throw new UnsupportedOperationException();
	}

	public String[] getAttributeNames() {
		throw new UnsupportedOperationException();
	}

	public ModelType getAttributeType(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No domain is kept, so this gives null even though the constructor received one.
	 */
	public ModelDomain getModelDomain() {
		return null;
	}

	public ModelType getReferenceType() {
		throw new UnsupportedOperationException();
	}

	public Object getStaticAttribute(String name) {
		throw new UnsupportedOperationException();
	}

	public boolean hasStringExportImportSupport() {
		throw new UnsupportedOperationException();
	}

	public Object importFromString(String value) {
		throw new UnsupportedOperationException();
	}

	public boolean isBasic() {
		throw new UnsupportedOperationException();
	}

	public boolean isReference() {
		throw new UnsupportedOperationException();
	}

	public ModelWrite newInstance(ModelStoreFactory modelStoreFactory) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike the two-argument overload this returns null instead of throwing, so callers must
	 * check the result.
	 */
	public ModelWrite newInstance(ModelStoreFactory msf,
			String path, ModelStore myStore) {
		return null;
	}

	public Object parsePath(Model model, String path) {
		throw new UnsupportedOperationException();
	}

	public void setAttribute(Model m, String name, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setAttribute(Model m, String path, String name, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setStaticAttribute(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setStrictType(boolean strictType) {
		throw new UnsupportedOperationException();
	}

	public String toString(Object model) {
		throw new UnsupportedOperationException();
	}

	public ModelType createModelTypeFromModel(Model modelTypeModel)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	public Model getModelTypeAsModel() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writing is not supported here; VersionedModelTypeBean.toXML writes the modelVersion
	 * attribute that fromXML reads.
	 */
	public Element toXML(Object data, String name, Document doc) {
		throw new UnsupportedOperationException();	}

	public Element toXML(Object data, String name, Document doc,
			ModelToXmlSettings settings) {
		throw new UnsupportedOperationException();	}

	public ModelTypeFieldData getModelTypeFieldData(String name) {
		throw new UnsupportedOperationException();
	}
}
