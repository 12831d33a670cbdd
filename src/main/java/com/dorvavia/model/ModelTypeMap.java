/*
 * Describes map-backed compound values that have no fixed attribute list: every name reads as an
 * unknown read/write type. Attribute reads, writes and both XML directions are handed to
 * ModelTypeCompound's static helpers, and the two store-space flags go straight to its set helper.
 * Equality and hashing use the name and both flags. As a ModelInstanceFactory it makes HashMap
 * instances and wraps them in a ModelStoreInMap-backed model, and getModelTypeAsModel and
 * createModelTypeFromModel convert the type to and from a model with "typeName" and "typeClass".
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A compound model type backed by a map, with attributes of unknown type.
 */
@PublicApi
public class ModelTypeMap extends ModelTypeAbstract implements ModelInstanceFactory<Map<?,?>>
{
	protected final static int PROTOCOL_VERSION = 1;

	/**
	 * Both flags are always set by the constructors, so these initial values never remain; they
	 * are passed unchanged to ModelTypeCompound.setAttributeHelper.
	 */
	protected boolean					_guessDefaultStoreSpace = true;
	protected boolean					_notGuessUseModelStoreAsDefault = true;

	public ModelTypeMap(ModelDomain domain, String name, boolean guessDefaultStoreSpace, boolean notGuessUseModelStoreAsDefault)
	{
		super(domain, name);
		_guessDefaultStoreSpace = guessDefaultStoreSpace;
		_notGuessUseModelStoreAsDefault = notGuessUseModelStoreAsDefault;
	}

	public ModelTypeMap(ModelDomain domain, String name)
	{
		this(domain,name,true, false);
	}

	public String toString(Object o)
	{
		return getClass().getName()+"-"+getName();
	}

	/**
	 * Name and both flags must match; the name must be non-null or this throws.
	 */
	public boolean equals(Object o)
	{
		if(!(o instanceof ModelTypeMap))
			return false;
		ModelTypeMap other = (ModelTypeMap)o;

		if(!getName().equals(other.getName()))
			return false;
		if(_guessDefaultStoreSpace!=other._guessDefaultStoreSpace)
			return false;
		if(_notGuessUseModelStoreAsDefault!=other._notGuessUseModelStoreAsDefault)
			return false;

		return true;
	}

	/**
	 * Agrees with equals: name hash h with both flags true gives (h+17)*3, and with only the first
	 * flag true gives h+17.
	 */
	public int hashCode()
	{
		int h = getName().hashCode();
		if(_guessDefaultStoreSpace)h+=17;
		if(_notGuessUseModelStoreAsDefault)h*=3;
		return h;
	}

	public boolean isCompound()
	{
		return true;
	}

	public Object getAttribute(Model m, String groupName, String name)
	{
		Object value = ModelTypeCompound.getAttributeHelper(this,m,groupName,name);
		return value;
	}
	
	public void setAttribute(Model m, String name, Object value)
	{
		setAttribute(m, null, name, value);
	}

	public void setAttribute(Model m, String groupName, String name, Object value)
	{
		ModelTypeCompound.setAttributeHelper(this,m,groupName,name,value,_guessDefaultStoreSpace, _notGuessUseModelStoreAsDefault);
	}

	/**
	 * Null signals that names are open-ended, so callers must handle null rather than an empty
	 * array.
	 */
	public String[] getAttributeNames()
	{
		return null;
	}

	/**
	 * Any name is described as an unknown type with read and write bits (3L), and the description
	 * is the name.
	 */
	public ModelTypeFieldData getModelTypeFieldData(String name)
	{
		return new ModelTypeFieldDataImpl(new ModelTypeUnknown(_domain), name, 3L /*read|write*/, name);
	}

    public Element toXML(Object data, String name, Document doc)
    {
    	// Uses a freshly constructed ModelToXmlSettings as-is, unlike the collection type, which
    	// sets the type-name and type-class flags.
    	return toXML( data, name, doc, new ModelToXmlSettings());
    }

    public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings)
    {
    	return ModelTypeCompound.toXML(this,data,name,doc,getModelDomain(), settings);
    }

    public Object fromXML(Element node, ModelWrite m, ModelDomain domain,  ModelStoreFactory msf, Map xmlSettings)
    {
    	return ModelTypeCompound.fromXML(this,node,m,domain,msf,xmlSettings);
    }

    public static Object fromXML(ModelType mt, Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings)
    {
    	// A map type is replaced by null before the compound helper runs; any other type is passed
    	// through.
    	if(mt instanceof ModelTypeMap)mt = null;
    	return ModelTypeCompound.fromXML(mt, node,m,domain,msf, xmlSettings);
    }

    /**
     * @return the type of the type model
     */
	static ModelTypeCompound createOwnTypes(ModelDomain domain)
	{
		// Registers a describing compound type with string "typeName" and "typeClass" attributes
		// in the domain.
		ModelTypeCompound _myModelType = new ModelTypeCompound(domain, ModelTypeMap.class.getName());
		ModelType stringType = domain.getModelType(String.class.getName());
		_myModelType.addAttribute("typeName", stringType);
		_myModelType.addAttribute("typeClass", stringType);
		domain.addModelType(_myModelType);
		return _myModelType;
	}

	public Model getModelTypeAsModel()
	{
		ModelType my = getModelDomain().getModelType(this.getClass().getName());
		if(my==null) {
			my = createOwnTypes(getModelDomain());
		}
		ModelWrite m = new ModelBase(getModelDomain(), my);
		m.setAttribute("typeName", getName());
		// Records the basic type class and no flags.
		m.setAttribute("typeClass", ModelXMLUtil.TYPECLASS_BASIC);
		return m;
	}

	public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception
	{
		// The flags are not recorded in the model, so the rebuilt type always has the two-argument
		// defaults (true, false) and differs from a source type with other flags.
		ModelTypeMap mt = new ModelTypeMap(domain, (String)modelTypeModel.getAttribute("typeName"));
		return mt;
	}

	public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception
	{
		return createModelTypeFromModel(getModelDomain(), modelTypeModel);
	}

	static public void addAttributesFromElement(ModelType compoundType, ModelWrite m, Element element, ModelDomain domain,
			ModelStoreFactory msf, Map xmlSettings, boolean noExtraAttributes)
	{
		// Each child element's tag name becomes an attribute name on m, and its value comes from
		// the dispatcher with no declared type.
		NodeList childNodes = element.getChildNodes();
		Set<String> namesSeen = new HashSet<String>();
		
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			
			if (item instanceof Element) {
				Element childElement = (Element) item;		
				String attributeName = childElement.getTagName();
				
				// With noExtraAttributes a repeated tag throws, and this is checked even when the
				// earlier element had no children and set nothing.
				if (noExtraAttributes && namesSeen.contains(attributeName)) {
					throw new RuntimeException("Repeated child element " + attributeName
							+ " for element " + element.getTagName());
				}

				namesSeen.add(attributeName);
				
				// Empty children such as <a/> set no attribute.
				if (childElement.hasChildNodes()) {
					Object child = ModelXMLUtil.fromXMLDispatcher(childElement, null /*mt*/, null /*data*/, domain, msf, xmlSettings);
					
					m.setAttribute(attributeName, child);
				}
			}
		}
	}

    public Map<?,?> newInstance() throws InstantiationException, IllegalAccessException {
        return new HashMap();
    }

    public ModelWrite newModelWrite(Map<?,?> instance)
    {
        // Wraps the given map in a ModelStoreInMap, so the model stores its attributes through
        // that map.
        return new ModelBase(this, new ModelStoreInMap(instance));
    }
}
