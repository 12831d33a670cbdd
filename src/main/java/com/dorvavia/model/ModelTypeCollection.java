/*
 * Describes collection values to the model layer: elements live as attributes named by their
 * decimal index ("0", "1", …) beside an int-typed "size" attribute, and every other name resolves
 * to the element type. Writes are type-checked when strict typing is on and go to a grouped store
 * only when a group is named and the store supports groups. toXML gathers items from a
 * ModelListBase's storage, a ModelStoreInCollection's list or a plain Collection and writes each
 * as an "item" child; fromXML places children back by their "key" attribute or a running index.
 * getModelTypeAsModel and createModelTypeFromModel turn the type into a describing model and back,
 * and the rebuilt type is a ModelTypeArray.
 */
package com.dorvavia.model;

import com.dorvavia.model.impl.ContextModelToXmlSettings;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A collection type for any subclass of ModelListBase.
 * Compatible with {@link ModelStoreInCollection} and plain collections.
 */
@PublicApi
public class ModelTypeCollection extends ModelTypeAbstract
{
	public static final String SIZE_ATTRIBUTE = "size";
	public static final String TAG_ARRAYTYPENAME = "arrayTypeName";
	/**
	 * XML attribute holding the index of the item.
	 */
	public static final String ATTR_KEY = "key";

	/**
	 * Element type used for checks, field data and XML; a type named "?" or a null value makes XML
	 * conversion resolve each item's type on its own.
	 */
	protected ModelType _arrayType; // basetype for all elements in the collection.
	/**
	 * Type reported and checked for the "size" attribute only.
	 */
	protected ModelType _intType;

	public ModelTypeCollection(ModelDomain domain, String name)
	{
		super(domain, name);
		_arrayType = new ModelTypeUnknown(domain);  // base data type
		_intType = new ModelTypeBasic(domain,"int", Integer.class);
	}

	public ModelTypeCollection(ModelDomain domain, String name, ModelType arrayType)
	{
		// Runs the two-argument constructor first so _intType is built, then replaces the unknown
		// default element type.
		this(domain,name);
		_arrayType = arrayType;
	}

	public boolean isArray()
	{
		return true;
	}

	public String[] getAttributeNames()
	{
		return new String[] {SIZE_ATTRIBUTE};
	}

	public ModelType getArrayType()
	{
		return _arrayType;
	}

	/**
	 * Any name other than "size" maps to the element type, even one that is not a number.
	 */
	public ModelType getAttributeType(String name)
	{
		if(SIZE_ATTRIBUTE.equals(name)) {
			return _intType;
		} else {
			return getArrayType();
		}
	}

	public ModelTypeFieldData getModelTypeFieldData(String name)
	{
		ModelType type = getArrayType();
		// Bits 1 and 2 are the read and write flags tested by ModelTypeFieldDataImpl.isRead and
		// isWrite.
		long modifiers = 3L; // read and write

		if(SIZE_ATTRIBUTE.equals(name)) {
			type = _intType;
		}
		return new ModelTypeFieldDataImpl(type,name, modifiers, name);
	}

	public String toString(Object o)
	{
		Model m = (o!=null && o instanceof Model) ? (Model)o : null;
		StringBuffer buf = new StringBuffer();
		buf.append(getArrayType().toString());
		if(m!=null) {
			// -1 marks an unknown size, which is kept when the store lookup or the Integer cast
			// throws and then prints "[]".
			int size = -1;
			try {
				ModelStore ms = m.getModelStore();
				Integer isize = (Integer)ms.getAttribute(this, SIZE_ATTRIBUTE, _intType);
				size = isize.intValue();
				buf.append("["+size+"]");
			} catch(Exception e) {
				buf.append("[]");
			}

			buf.append("{");
			// With a known size the loop visits indexes 0 to size-1 and skips nulls; with an
			// unknown size it stops at the first missing index, e.g. items at "0" and "1" with
			// nothing at "2" end the loop after two items.
			for(int i = 0; size==-1 || i<size; i++) {
				Object v = m.getAttribute(String.valueOf(i));
				if(v!=null) {
					buf.append(getArrayType().toString(v));
				} else {
					if(size<0) break;
				}
				if(i<size-1) buf.append(",");
			}
			buf.append("}");
		} else {
			buf.append("[]");
		}
		return buf.toString();
	}

	public void setAttribute(Model m, String name, Object value)
	{
		setAttribute(m, null, name, value);
	}

	public void setAttribute(Model m, String groupName, String name, Object value)
	{
		// Strict checking validates "size" against the int type and every other name against the
		// element type.
		if(_strictType) {
			checkType(SIZE_ATTRIBUTE.equals(name)?_intType:_arrayType, name, value);
		}
		ModelStore ms = m.getModelStore();
		// A group name is ignored when the store is not a ModelStoreGrouped.
		if(groupName!=null && ms instanceof ModelStoreGrouped)
			((ModelStoreGrouped)ms).setAttribute(this, groupName, name, value, _arrayType);
		else
			ms.setAttribute(this, name, value, SIZE_ATTRIBUTE.equals(name)?_intType:_arrayType);
	}

	public Object getAttribute(Model m, String groupName, String name)
	{
		// Only an ungrouped "size" read bypasses the superclass so the int type is passed to the
		// store.
		if(groupName==null && SIZE_ATTRIBUTE.equals(name)) {
			return m.getModelStore().getAttribute(this, name, _intType);
		} else {
			return super.getAttribute(m, groupName, name);
		}
	}

	public Object parsePath(Model model, String path)
	{
		String indexStr = null;
		// "[3]" and "3" both become "3"; "[3" has no closing bracket and goes on unchanged; in
		// "[2].name" only "2" is passed on.
		if(path.startsWith("[")) {
			int closeBracket = path.indexOf("]");
			if(closeBracket>0)
				indexStr = path.substring(1,closeBracket);
		} else {
			indexStr = path;
		}

		if(indexStr!=null)path = indexStr;

		return super.parsePath(model, path);
	}

	/**
	 * Clear all items
	 *
	 */
	public void clear(ModelStore arrayModelStore)
	{
		arrayModelStore.clear();
	}

	/**
	 * Clear items belonging to one group
	 */
	public void clear(ModelStore arrayModelStore, String groupName)
	{
		// Group-wise clearing needs a ModelStoreGrouped store; any other store throws a
		// RuntimeException.
		if(arrayModelStore instanceof ModelStoreGrouped) {
			((ModelStoreGrouped)arrayModelStore).clear(groupName);
		} else {
			throw new RuntimeException("clear grouped not supported");
		}
	}

	public Element toXML(Object data, String name, Document doc)
	{
		ModelToXmlSettings settings = getDefaultModelToXmlSettings();
		return toXML(data, name, doc, settings);
	}

	private ModelToXmlSettings getDefaultModelToXmlSettings() {
		ModelToXmlSettings settings = new ModelToXmlSettings();
		settings.setIncludeTypeClass(true);
		settings.setIncludeTypeNames(true);
		return settings;
	}

	public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings)
	{
		Element attr = doc.createElement(name);

		// A null settings object gets the same defaults as the three-argument toXML.
		if(settings==null)
			settings = getDefaultModelToXmlSettings();

		// Type info is written before the null check, so null data still gives an element carrying
		// its type.
		ModelXMLUtil.addTypeInfo(this, attr, settings.includeTypeNames(), settings.includeTypeClass());

		if(data==null) return attr;

		ModelType arrayType = getArrayType();
		Collection<?> list;

		// Data that is not a Model or Collection, or a Model whose store is not a
		// ModelStoreInCollection, yields only the typed empty element.
		if(data instanceof Model) {
			Model m = (Model)data;

			if(m instanceof ModelListBase)
				list = ((ModelListBase)m).getListStorage();
			else {
				ModelStore ms = m.getModelStore();
				if(!(ms instanceof ModelStoreInCollection))
					return attr;

				ModelStoreInCollection<?> msa = (ModelStoreInCollection<?>) m.getModelStore();
				list = msa.getList();
			}
		} else if(data instanceof Collection){
			list = (Collection<?>)data;
		} else {
			return attr;
		}

		// Unknown array type: resolve the type of each item individually
		if(arrayType!=null && "?".equals(arrayType.getName())) {
			arrayType = null; // no type available
		}

		int index = 0;

		// Context settings switch to their array-entry form for the items, while the key decision
		// below still reads the outer settings.
		ModelToXmlSettings subSettings = settings;
		if (subSettings instanceof ContextModelToXmlSettings) {
			ContextModelToXmlSettings contextSubSettings = (ContextModelToXmlSettings) subSettings;

			subSettings = contextSubSettings.enterArray();
		}

		for ( Iterator<?> i = list.iterator(); i.hasNext();){
			Object item= i.next();
			// Without a known element type, Model items use their own type and other objects get a
			// bean type that the domain may create (canAdd true).
			ModelType itemType = arrayType;
			if(itemType==null)
				if(item instanceof Model)
					itemType = ((Model)item).getModelType();
				else
					itemType = getModelDomain().getOrCreateModelTypeBean(item.getClass(), true/*canAdd*/);
			Element sub = ModelDomainBase.toXML(itemType, item, doc, "item", subSettings);
			// Items whose conversion returns null are dropped without using an index, so items a,
			// (null), c get keys 0 and 1.
			if(sub==null)continue;
			if (settings.includeIndexKey()) {
				sub.setAttribute(ATTR_KEY, String.valueOf(index));
			}
			index++;
			attr.appendChild(sub);
		}
		return attr;
	}

	public Object fromXML(Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings)
	{
		// Without a target model a new instance is created from the store factory.
		if(m==null) {
			m = newInstance(msf, null/*proxyName*/, null/*groupName*/);
		}
		NodeList subs = node.getChildNodes();
		int nextArrayIndex = 0;
		ModelType subMt = getArrayType();
		if(subMt!=null && "?".equals(subMt.getName())) {
			subMt=null;
		}

		int foundCnt = 0;

		for(int i=0;i<subs.getLength();i++) {
			Node n = subs.item(i);
			if (n instanceof Element) {
				Element subElement = (Element)n;
				String key = subElement.getAttribute(ATTR_KEY);
				int index = nextArrayIndex;
				// A key that fails to parse as an int, as an absent one does, falls back to the
				// running index; keys "5", none, "2", none give indexes 5, 6, 2, 7, since the
				// running index only moves past the highest index used.
				if(key!=null) {
					try {
						index = Integer.parseInt(key);
					} catch(Exception e) {
						// ignore, use the next index
					}
				}

				Object child = childFromXML(domain, msf, xmlSettings, subMt, subElement);
				foundCnt++;

				m.setAttribute(String.valueOf(index), child);
				if(index>=nextArrayIndex)
					nextArrayIndex = index+1;
			}
		}

		// With no element children, text or CDATA first content is returned as a String, e.g.
		// <list>abc</list> yields "abc" rather than the model.
		if(foundCnt==0 && subs.getLength()>0) {
			Node n = subs.item(0);
			if(n instanceof CharacterData)
				return ((CharacterData)n).getData();
		}

		return m;
	}

	/**
	 * Per-item hook; a null element type lets the dispatcher work out each child's type from the
	 * element.
	 */
	protected Object childFromXML(ModelDomain domain, ModelStoreFactory msf,
			Map xmlSettings, ModelType subMt, Element subElement) {
		return ModelXMLUtil.fromXMLDispatcher(subElement, subMt, null/*data*/, domain, msf, xmlSettings);
	}

	/**
	 * A missing "typeName" throws, a missing array type name gives an unknown element type, and
	 * the result is always a ModelTypeArray.
	 */
	public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception
	{
		String modelTypeName = (String)modelTypeModel.getAttribute("typeName");
		String arrayTypeName = (String)modelTypeModel.getAttribute(TAG_ARRAYTYPENAME);
		if(modelTypeName==null)
			throw new Exception("no name specfied for type of class array");
		ModelType arrayType;
		if(arrayTypeName!=null) {
			arrayType = domain.getModelType(arrayTypeName);
		} else {
			arrayType = new ModelTypeUnknown(domain);
		}
		ModelTypeArray mt = new ModelTypeArray(domain, modelTypeName, arrayType);
		return mt;
	}

	/**
	 * The describing type is looked up by this class's name and built and registered by
	 * createOwnTypes when absent; the model is marked with the array type class and ModelTypeArray
	 * so createModelTypeFromModel can rebuild it.
	 */
	public Model getModelTypeAsModel()
	{
		ModelType my = getModelDomain().getModelType(this.getClass().getName());
		if(my==null) {
			my = createOwnTypes(getModelDomain());
		}
		ModelWrite m = new ModelBase(getModelDomain(), my);
		setStandardAttributes(m, getName(), ModelXMLUtil.TYPECLASS_ARRAY, ModelTypeArray.class);
		if(_arrayType!=null) {
			m.setAttribute(TAG_ARRAYTYPENAME, _arrayType.getName());
		}
		return m;
	}

	public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception
	{
		return createModelTypeFromModel(getModelDomain(), modelTypeModel);
	}

	/**
	 * @return the type of the type model
	 */
	protected static ModelTypeCompound createOwnTypes(ModelDomain domain)
	{
		// Builds a compound type with the standard attributes plus a read-only (bit 1)
		// "arrayTypeName" string, registers it in the domain and returns it.
		ModelType stringType = domain.getModelType(String.class.getName());
		ModelTypeCompound _arrayModelType = new ModelTypeCompound(domain, ModelTypeArray.class.getName());
		addStandardAttributes(_arrayModelType);
		_arrayModelType.addAttribute(TAG_ARRAYTYPENAME, stringType, 1L /*read*/, "array type");
		domain.addModelType(_arrayModelType);
		return _arrayModelType;
	}
}
