/*
 * Combines several model types into one compound type whose attributes are the union of theirs,
 * and each instance holds one child model per merged type, keyed by that type's name. The
 * constructor rejects merged types that share a name and, unless allowed, types that share an
 * attribute name. It then builds a lookup from each attribute name to the attribute's type and the
 * first merged type that declares it. Attribute reads, writes and field-data requests go through
 * that lookup to the matching child model, so the children must first be set by newInstance or
 * merge. XML and string conversion are handed to ModelTypeCompound.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a ModelType which define a specific type as a union of several other types,
 * i.e. the attributes of all merged types, each stored in a named child model per type.
 */
@PublicApi
public class ModelTypeUnion extends ModelTypeAbstract implements ModelTypeFieldDataProvider
{
    /** The name of the attribute holding the type sub models in the created union model. */
    public final static String TYPESATTRNAME = "_types";

    /** List of the types merged into this union */
    private final List<ModelType> _types;
    
    /**
     * Distinct attribute names across all merged types, in HashSet iteration order, so their order
     * is unspecified.
     */
    private final String[] _attributeNames;
    
    /** Map{attribute name -> AttributeInfo} */
    private final Map<String, AttributeInfo> _attributeNameToTypeInfo;
    
    /**
     * Constructs a new model type.
     * 
     * @param name the name of the new type.
     */
    public ModelTypeUnion(ModelDomain domain, String name, ModelType... typesToMerge)
    {
    	this(domain, name, false, typesToMerge);
    }
    
    /**
     * With allowDuplicateAttributes the same attribute name may appear in several merged types;
     * the lookup built below then binds it to the first such type in argument order.
     */
    ModelTypeUnion(ModelDomain domain, String name, boolean allowDuplicateAttributes, ModelType... typesToMerge)
    {
    	super(domain, name);
    	
    	// A strict type makes setAttribute throw on names that are not in the lookup instead of
    	// ignoring them.
    	setStrictType(true);
    	
    	HashMap<String, ModelType> types = new HashMap<String, ModelType>();
    	for (int i=0; i<typesToMerge.length; i++) {
    		ModelType modelType = typesToMerge[i];
    		// Duplicates are detected by name, not identity: two distinct ModelType objects both
    		// named "Address" still make the constructor throw.
    		ModelType existing = types.get(modelType.getName());
    		
    		if (existing != null) {
    			throw new IllegalArgumentException("Unable to create " +
    					"ModelTypeUnion with name " + name + " because it merges multiple model types " +
    					"with the same name, duplicate in parameter 'typesToMerge' is " +
    					existing.getName() + ".");
    		}
    		types.put(modelType.getName(), modelType);
    	}
    	// Keeps the caller's argument order, which newInstance and the lookup below depend on.
    	_types = Collections.unmodifiableList(Arrays.asList(typesToMerge));
    	
    	Set<String> attributeNames = new HashSet<String>();
        for (ModelType mt : _types) {
            for (String attributeName : mt.getAttributeNames()) {
                // The name was already seen in an earlier merged type, so it is a duplicate
                // attribute.
                if (attributeNames.contains(attributeName)) {
                    if (!allowDuplicateAttributes) {
                        List<String> duplicate = new ArrayList<String>();
                        for (ModelType mt2 : typesToMerge) {
                            // Collects every merged type that reports a type for the attribute, to
                            // name them in the error message.
                            if (mt2.getAttributeType(attributeName) != null) {
                                duplicate.add(mt2.getName());
                            }
                        }
                        String help;
                        // Fewer than two can occur when a type lists the name but getAttributeType
                        // returns null for it, so the message then lists all merged types instead.
                        if (duplicate.size() < 2) {
                           duplicate.clear();
                           for (ModelType mt2 : typesToMerge) {
                              duplicate.add(mt2.getName());
                           }
                           help = ", merged model types are " + duplicate + ".";
                        } else {
                            help = ", merged model types with that attribute are " + duplicate + ".";
                        }
                        throw new IllegalArgumentException("Unable to create ModelTypeUnion " +
                        		"with name '" + name + "', because it merges multiple model " +
                        		"types with attribute name '" + attributeName + "'" + help);
                    }
                } else {
                    attributeNames.add(attributeName);
                }
            }
        }
        _attributeNames = attributeNames.toArray(new String[attributeNames.size()]);
        
        Map<String, AttributeInfo> nameToTypeInfo = new HashMap<String, AttributeInfo>();
        // Walking types in argument order and skipping names already present means the first
        // declaring type owns a duplicated attribute. Names whose getAttributeType is null get no
        // entry, so they appear in getAttributeNames yet every lookup for them returns null.
        for (int i=0; i<_types.size(); i++) {
            ModelType mt = _types.get(i);
            for (String attrName : mt.getAttributeNames()) {
                ModelType attrType = mt.getAttributeType(attrName);
                if (attrType != null) {
                	if (!nameToTypeInfo.containsKey(attrName)) {
                		AttributeInfo attributeInfo = new AttributeInfo(attrType, mt);
                		nameToTypeInfo.put(attrName, attributeInfo);
                	}
                }
            }
        }
        _attributeNameToTypeInfo = Collections.unmodifiableMap(nameToTypeInfo);
    }
        
    /**
     * Returns a list of the <code>ModelType</code>s that will be merged into an
     * instance of this <code>ModelTypeUnion</code>. The order is the same as in
     * the array given to the constructor.
     */
    public List<ModelType> getModelTypes() {
    	return _types;
    }

    @Override
    public boolean isCompound() {
        return true;
    }
    
    @Override
    public String[] getAttributeNames() {
        // Returns a copy so callers cannot alter the internal array.
        String[] copy = new String[_attributeNames.length];
        System.arraycopy(_attributeNames, 0, copy, 0, _attributeNames.length);
        return copy;
    }

    @Override
    public ModelTypeFieldData getModelTypeFieldData(String name) {
    	AttributeInfo attributeInfo = getAttributeInfo(name);
    	
        if (attributeInfo == null) {
            return null;
        }

        ModelType subType = attributeInfo.getTypeWithAttribute();

        // Field data is only requested from the owning merged type when it is itself a
        // ModelTypeFieldDataProvider; otherwise null.
        if (subType instanceof ModelTypeFieldDataProvider) {
            return subType.getModelTypeFieldData(name);
        } else {
            return null;
        }
    }
    
    private AttributeInfo getAttributeInfo(String name)
    {
    	return _attributeNameToTypeInfo.get(name);
    }

  
    @Override
    public ModelType getAttributeType(String name) {
    	AttributeInfo attributeInfo = getAttributeInfo(name);
    	if (attributeInfo != null) {
    		return attributeInfo.getAttributeType();
    	}
        // "_types" is checked only after the lookup, so an attribute of that name declared by a
        // merged type takes precedence here, whereas getAttribute checks "_types" first.
        if (TYPESATTRNAME.equals(name)) {
            return _domain.getModelType("java.util.List");
        }
        return null;
    }

    @Override
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore)
    {
        // The union model itself is created first, then one child per merged type, each with the
        // same name and store and registered under its type's name, which is the key getAttribute
        // and setAttribute later use.
        ModelWrite m = modelStoreFactory.newModelWrite(this, myStore, name);

        for (int i=0; i<_types.size(); i++) {
            ModelType mt = _types.get(i);
            ModelWrite mw = mt.newInstance(modelStoreFactory, name, myStore);
            m.setChild(mt.getName(), mw);
        }

        return m;
    }        

    @Override
    public Object getAttribute(Model m, String groupName, String name) {
        // Returns the merged-type list rather than any stored value.
        if (TYPESATTRNAME.equals(name)) {
            return getModelTypes();
        }
        
        AttributeInfo attributeInfo = getAttributeInfo(name);
        
        if (attributeInfo == null) {
            return null;
        }

        ModelType mt = attributeInfo.getTypeWithAttribute();
                
        // try to find named child
        Model childModel = (Model) m.getChild(mt.getName());
        // The child model answers for its own attribute; without a child the value falls back to
        // getStaticAttribute.
        if (childModel != null) {
            return childModel.getAttribute(name);
        }

        // else assume static type, scan for field name
        return getStaticAttribute(name);
    }

    @Override
    public void setAttribute(Model m, String name, Object value) {
        // Uses a null group name.
        setAttribute(m, null, name, value);
    }

    @Override
    public void setAttribute(Model m, String groupName, String name, Object value)
    {
        AttributeInfo attributeInfo = getAttributeInfo(name);
        
        // Unknown names throw only in strict mode; otherwise the write is ignored.
        if (attributeInfo == null) {
            if (getStrictType()) {
                throw new IllegalArgumentException(String.format("No such attribute: '%s'",
                                                                 name));
            } else {
                return;
            }
        }

        ModelType mt = attributeInfo.getTypeWithAttribute();
                
        // try to find named child
        Model childModel = (Model) m.getChild(mt.getName());
        
        // When the model has no child for the owning type, the value is not stored anywhere.
        // Otherwise the owning type writes into its child model, keeping the group name.
        if (childModel != null) {
            mt.setAttribute(childModel, groupName, name, value);
        }
    }
    
    @Override
    public String toString(Object in) {
        return ModelTypeCompound.toString(this, in);
    }
    
    @Override
    public Element toXML(Object data, String name, Document doc,
                         ModelToXmlSettings settings) {
        return ModelTypeCompound.toXML(this, data, name, doc, getModelDomain(), settings);
    }
    
    @Override
    public Element toXML(Object data, String name, Document doc) {
        return ModelTypeCompound.toXML(this, data, name, doc, getModelDomain());
    }
   
    @Override
    public Object fromXML(Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings) {
        return ModelTypeCompound.fromXML(this, node, m, domain, msf, xmlSettings);
    }

    @Override
    public ModelType createModelTypeFromModel(Model modelTypeModel) {
        throw new UnsupportedOperationException("operation not supported");
    }
    
    /**
     * Creates a new model for this type and set the models supplied to the new for their
     * corresponding named child based on their model type name. The <code>ModelTypeUnion</code>
     * must have model types supporting all the models.
     *
     * @param models the models to be set to the new model with type corresponding to this type
     */
    public ModelWrite merge(Model... models) {
        // Every merged type must be supplied exactly once, each model becoming the child named
        // after its own type.
        ModelBase mergedModel = new ModelBase(getModelDomain(), this);
        HashSet<ModelType> typesAdded = new HashSet<ModelType>();
        // Types still expected; each model removes its type, so matching here uses ModelType
        // equality, not the names the constructor compared.
        typesAdded.addAll(_types);
        for (int i=0; i<models.length; i++) {
            Model model = models[i];
            ModelType modelType = model.getModelType();
            
            // For a union of A and B, merge(a, a) fails on the second a because A was already
            // removed, and merge(b, x) fails on x if its type was never merged.
            if (!typesAdded.remove(modelType)) {
                throw unsupportedModelTypeException(model);
            }
            
            mergedModel.setChild(modelType.getName(), model);
        }
        
        // Leftover types mean models were missing, e.g. merge(a) on a union of A and B leaves B.
        if(typesAdded.size() != 0) {
            throw missingModelTypeException(typesAdded);
        }
        
        return mergedModel;
    }

    /**
     * Lists the missing type names, comma-separated, in HashSet order.
     */
    private IllegalArgumentException missingModelTypeException(HashSet<ModelType> typesAdded) {
        StringBuilder message = new StringBuilder("Models of some types were missing: ");
        String sep = "";
        for (ModelType modelType : typesAdded) {
            message.append(sep);
            message.append(modelType.getName());
            sep = ", ";
        }
        return new IllegalArgumentException(message.toString());
    }

    private IllegalArgumentException unsupportedModelTypeException(Model model) {
        StringBuilder buf = new StringBuilder();
        buf.append("Model type '").append(model.getModelType().getName());
        // One message covers both causes, since a failed removal cannot tell an unsupported type
        // from a repeated one.
        buf.append("' not supported by or added twice to '");
        buf.append(getName());
        buf.append("' (Supported types: ");
        String sep = "";
        // Lists the supported types in constructor order.
        for (ModelType modelType : getModelTypes()) {
            buf.append(sep);
            buf.append(modelType.getName());
            sep = ", ";
        }
        buf.append(")");
        String message = buf.toString();
        return new IllegalArgumentException(message);
    }
    
    /**
     * Pairs an attribute's own type with the merged type that declares it; both are fixed at
     * construction.
     */
    private static class AttributeInfo {

    	private final ModelType _attributeType;
    	private final ModelType _typeWithAttribute;

    	public AttributeInfo(ModelType attributeType, ModelType typeWithAttribute) {
    		_attributeType = attributeType;
    		_typeWithAttribute = typeWithAttribute;
    	}

    	public ModelType getAttributeType() {
    		return _attributeType;
    	}

    	public ModelType getTypeWithAttribute() {
    		return _typeWithAttribute;
    	}

    	@Override
    	public String toString() {
    		return "AttributeInfo [_attributeType='" + _attributeType + 
    			"', _typeWithAttribute='" + _typeWithAttribute + "']";
    	}

    }
}
