/*
 * Defines a model type made of named fields, and uses it to read, write, build, print and convert
 * models of that type. Each field's data is kept in a name-keyed map plus a list that records
 * insertion order, and every later loop walks fields in that order. Attribute reads and writes go
 * through static helpers, shared with other type classes, that apply strict-type checks and then
 * pick the model store, the model's children or the type's static values. toXML and fromXML
 * convert models to and from DOM elements, recursing into sub-elements through ModelDomainBase and
 * ModelXMLUtil. createOwnTypes, getModelTypeAsModel and populateModelTypeFromModel describe a type
 * definition as a model and rebuild a type from such a model.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElementRef;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The field map and the ordered name list must always hold the same names; only the five-argument
 * addAttribute writes to them, and it updates both together.
 */
@PublicApi
public class ModelTypeCompound extends ModelTypeAbstract
    implements ModelTypeFieldDataProvider {
  protected static final int PROTOCOL_VERSION = 1;

  /**
   * Attribute names of the meta model that describes a field: getModelTypeAsModel writes these
   * keys and populateModelTypeFromModel reads them back, so both sides depend on the same
   * spelling.
   */
  public final static String TAG_STATICVALUE = "value";

  public final static String TAG_ATTRIBUTES = "attributes";
  public final static String TAG_MODELTYPEMODEL = "typeModel";
  public final static String TAG_NAME = "name";
  public final static String TAG_MODIFIERS = "modifiers";
  public final static String TAG_TAGS = "tags";
  public final static String TAG_DESCRIPTION = "description";

  /** By attribute name */
  protected HashMap<String, ModelTypeFieldData>_fieldsByName;

  /** Attribute names in the order they were added */
  protected ArrayList<String>_fieldNamesInOrder;

  /**
   * Each collection is created only when it is still null, so a second call keeps any fields
   * already added.
   */
  protected void init() {
      if(_fieldsByName == null) {
	  _fieldsByName = new HashMap<String, ModelTypeFieldData>();
      }
      if(_fieldNamesInOrder == null) {
	  _fieldNamesInOrder = new ArrayList<String>();
      }
  }

  public ModelTypeCompound(ModelDomain domain, String name) {
      // init runs after the superclass constructor so both collections exist before any
      // addAttribute call.
      super(domain, name);
      init();
  }
  
  /**
   * Returns null for an undeclared name; the get and set helpers use that null to tell declared
   * fields from extra ones.
   */
  public ModelTypeFieldData getModelTypeFieldData(String name) {
      return _fieldsByName.get(name);
  }

  public void addAttribute(String name, ModelType modelType, long modifiers, String description) {
      addAttribute(name, modelType, modifiers, description, null);
  }  
  /**
   * A duplicate name throws before anything is stored, so the map and list never diverge; adding
   * "age" twice fails on the second call with "field age already exists". Tags are copied one by
   * one onto the new field data, and null tags add none.
   */
  public void addAttribute(String name, ModelType modelType, long modifiers, String description, Map<String, String> tags) {
      ModelTypeFieldData f = getModelTypeFieldData(name);

      if(f == null) {
	  f = new ModelTypeFieldDataImpl(modelType, name, modifiers, description);
	  _fieldsByName.put(name, f);
	  _fieldNamesInOrder.add(name);
          if (tags != null) {
              for (Iterator<String> i = tags.keySet().iterator(); i.hasNext();) {
                  String n = i.next();
                  String v = tags.get(n);
                  f.setTag(n, v);
              }
          }
      } else {
	  throw new RuntimeException("field " + name + " already exists");
      }
  }

    public void addAttribute(String name, ModelType modelType, long modifiers) {
	 addAttribute(name, modelType, modifiers, null);
    }

    /** throws RuntimeException if type does not exists */
    public void addAttribute(String name, String typeName, long modifiers) throws RuntimeException {
	// The type is resolved by name in this type's domain; an unknown name throws before any field
	// is added.
	ModelType mt = getModelDomain().getModelType(typeName);
	if(mt == null) {
	    throw new RuntimeException("no such type: " + typeName);
	}
	addAttribute(name, mt, modifiers);
    }
    public void addAttribute(String name, String typeName) throws RuntimeException {
	// Both short forms pass modifiers 3, the same value populateModelTypeFromModel uses when a
	// field model stores no modifiers.
	addAttribute(name, typeName, 3L);
    }
    public void addAttribute(String name, ModelType mt) throws RuntimeException {
	addAttribute(name, mt, 3L);
    }
    

  public boolean isCompound() {
      return true;
  }

  public String[] getAttributeNames() {
      // Returns a new array in insertion order, so changing it does not change the field list.
      return _fieldNamesInOrder.toArray(new String[0]);
  }

  public ModelType getAttributeType(String name) {
      // Null when the name is undeclared, and also when the field exists but has no type.
      ModelTypeFieldData f = getModelTypeFieldData(name);
      if(f != null) {
	  return f.getModelType();
      }
      return null;
  }      


  public Object getAttribute(Model m, String groupName, String name) {
      return getAttributeHelper(this, m, groupName, name);
  }

  /**
   * Lookup order is: model store (grouped when a group name is given), then the model's child of
   * that name, then the type's static value. The first non-null result wins, so a null in the
   * store falls through to the child lookup. With a strict type and an extendable store, an
   * undeclared name "x" passes the checks, the store is asked with a null type, and if store and
   * child are both null the result is null, because the static fallback needs declared field data.
   */
  static Object getAttributeHelper(ModelTypeAbstract mt, Model m, String groupName, String name) {
      ModelStore ms = m.getModelStore();
      if(ms == null) {
	  throw new RuntimeException("getAttribute has no ModelStore");
      }
      
      ModelTypeFieldData f = null;
      if(mt instanceof ModelTypeFieldDataProvider) {
	  f = mt.getModelTypeFieldData(name);
      }
      
      // Strict types reject undeclared names unless the store is extendable, and reject declared
      // fields that are not readable; non-strict types skip both checks.
      if(mt.getStrictType()) {
	  if(f == null) {
	      if(! mt._extendableStore) {
		  throw new RuntimeException("no such attribute '" + name + "' " + mt.toString());
	      }
	  } else {
	      if(! f.isRead()) {
		  throw new RuntimeException("attribute '" + name + "' is not readable");
	      }
	  }
      }

      Object v = null;

      // The grouped lookup is used only when the store supports groups and a group name was given;
      // otherwise the plain store lookup runs even for a grouped store.
      if(ms instanceof ModelStoreGrouped && groupName != null) {
	  v = ((ModelStoreGrouped)ms).getAttribute(mt, groupName, name, f != null ? f.getModelType(): null);
      } else {
	  v = ms.getAttribute(mt, name, f != null ? f.getModelType(): null);
      }
      
      if(v != null) { 
	  return v;
      }
      
      v = m.getChild(name);
      if(v != null) {
	  return v;
      }
      
      // Static values are reached only when neither the store nor the children had a value.
      if(f != null && f.isStatic()) {
	  return mt.getStaticAttribute(name);
      }
      return null;
  }
  
  /**
     Model can be child-store or in basic type, no groups
   */
  public void setAttribute(Model m, String name, Object value)  throws RuntimeException {
      setAttribute(m, null, name, value);
  }
  
  public void setAttribute(Model m, String path, String name, Object value)  throws RuntimeException {
      setAttributeHelper(this, m, path, name, value, true, false);
  }

  /**
   * Writes follow the same strict rules as reads, but require write permission and type-check any
   * non-null value against the declared field type. The value is then placed in the model store,
   * in the model's children, or in both.
   */
  static void setAttributeHelper(final ModelTypeAbstract mt, final Model m, String path, final String name, Object value, final boolean guessDefaultStoreSpace, final boolean notGuessUseModelStoreAsDefault) throws RuntimeException {
      ModelStore ms = m.getModelStore();

      ModelTypeFieldData f = null;
      if(mt instanceof ModelTypeFieldDataProvider) {
	  f = mt.getModelTypeFieldData(name);
      }

      if(mt.getStrictType()) {
	  if(f == null) {
	      if(! mt._extendableStore) {
		  throw new RuntimeException("No such attribute " + name);
	      }
	  } else {
	      if(! f.isWrite()) {
		  throw new RuntimeException("attribute " + name + "is not writeable");
	      }
	      if(value != null && f.getModelType() != null) {
		  mt.checkType(f.getModelType(), name, value);
	      }
	  }
      }  
      
      boolean isChildStore;
      boolean isModelStore;
      
      // Placement rules: null goes to both places, so an old value is cleared wherever it was;
      // LazyEval and DynamicEval values go only to children; a value for a field declared with a
      // basic type goes only to the store.
      if(value == null) {  // null is stored in both places
	  isChildStore = true;
	  isModelStore = true;
      } else if(value != null && (value instanceof LazyEval || value instanceof DynamicEval)) {
	  isChildStore = true;
	  isModelStore = false;
      } else if(f != null && f.getModelType() != null && f.getModelType().isBasic()) {
	  isChildStore = false;
	  isModelStore = true;
      } else {
	  // An undeclared or untyped value is looked up by its class name, for example
	  // "java.lang.Integer"; if the domain maps that name to a basic type it goes to the store,
	  // otherwise the choice is the opposite of what the store reports from isChildStore.
	  ModelType valueModelType = mt.getModelDomain().getModelType(value.getClass().getName());
	  if(valueModelType != null && valueModelType.isBasic()) {
	      isChildStore = false;
	      isModelStore = true;
	  } else {
	      isChildStore = ! ms.isChildStore();  // possible conflict!!
	      isModelStore = ! isChildStore;
	  }
      }
     
      if(isModelStore) {
	  if(ms == null) {
	      throw new RuntimeException("setAttribute has no ModelStore");
	  }
	  
	  // The grouped write is used only when a path is given and the store supports groups.
	  if(ms instanceof ModelStoreGrouped && path != null) {
	      ((ModelStoreGrouped)ms).setAttribute(mt, path, name, value, f != null ? f.getModelType(): null);
	  } else {
	      ms.setAttribute(mt, name, value, f != null ? f.getModelType(): null);
	  }
      }
      if(isChildStore)	 {
	  // Child placement needs a writable model; a read-only model throws with the name and value.
	  if(m instanceof ModelWrite) { 
	      ((ModelWrite)m).setChild(name, value);
	  } else {
	      throw new RuntimeException("setAttribute: unwriteable Model " + name + " " + value);
	  }
      }
  }

  /**
     Inefficient: multiple loops
     Technically not correct, basic vs child store is handled different if value is Model 
   */
  public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore) {
      if(name == null) {
	  name = buildPath(name, null);
      }

      // The store passed in is handed to the factory and the variable is replaced by the store it
      // returns, which both the new model and every sub-instance then share.
      myStore  =  modelStoreFactory.newModelStore(this, name, myStore);
      ModelWrite m =  modelStoreFactory.newModelWrite(this, myStore, name);

      String[]names = getAttributeNames();

      for(int i = 0; i < names.length; i++) {
	  ModelTypeFieldData f = getModelTypeFieldData(names[i]);
	  ModelType mt = null;
	  if(f != null) {
	      mt = f.getModelType();
	      if(f.isStatic()) {
		  continue;
	      }
	  }
	  // Each sub-instance is named by buildPath from this model's name and the attribute name.
	  String n = buildPath(name, names[i]);
	  if(mt != null) {
	      ModelWrite mw = mt.newInstance(modelStoreFactory, n, myStore);  // are we sure that mt.newInstance can not have moving the state? If so we need to do setAttr on myStore
	      if(mw != null) {
		  ModelStore ms = m.getModelStore();
		  if(ms != null) {
		      if(mt.isBasic()) {
			  myStore.setAttribute(this, names[i], mw, mt);
		      } else {
			  m.setChild(names[i], mw);
		      }
		  }
	      }
          }
      }

      return m;
  } 


  public String toString(Object o) {
      return toString(this, o);
  }
  public static String toString(ModelType mt, Object o) {
      return toString(mt, o, 0);
  }

  /**
   * When o is a Model, its own attribute names are listed, which may include undeclared ones;
   * otherwise the type's declared names are used and static values are printed instead of model
   * values. Each line holds the indent, "R" and/or "W" plus a space, "static " and "transient "
   * where set, the type name or "?", the attribute name, then " = value" and ";".
   */
  protected static String toString(ModelType mt, Object o, int indent) {
      int verbose = 5;

      Model m = null;
      if(o != null && o instanceof Model) {
	  m = (Model)o;
      }

      StringBuffer buf = new StringBuffer();
      buf.append(mt.getName());

      // A null name list ends the output early with a single explanatory text in braces.
      String[] names  = (m != null ? m.getAttributeNames() : mt.getAttributeNames());

      if(names == null) {
	  buf.append(" { 'Object is not a model and model type does not contain model attributes, can not list attribute names' }");
	  return buf.toString();
      }

      buf.append(" {\n");
      // Nested compound values recurse with this deeper indent, so their closing brace lines up
      // under their own attribute line.
      indent += 2;

      for(int i = 0; i < names.length; i++) {
	  String name = names[i];
	  ModelType t = mt.getAttributeType(name);
          boolean isStatic = false;
	  indent(buf, indent);
	  if(mt instanceof ModelTypeFieldDataProvider) {
	      ModelTypeFieldData field = mt.getModelTypeFieldData(name);
	      if(field != null) {
		  if(field.isRead()) { buf.append('R'); }
		  if(field.isWrite()) { buf.append('W'); }
		  buf.append(' ');
		  if(field.isStatic()) { buf.append("static "); isStatic = true;}
		  if(field.isTransient()) { buf.append("transient "); }
	      }
	  }
	  if(t != null) {
	      buf.append(t.getName());
	  } else {
	      buf.append("?");
	  }
	  buf.append(' ');
	  buf.append(name);
	  if(m != null) {
	      Object value;
	      try {
		  value = m.getAttribute(name);
	      }  catch(Exception e) {
		  // A failed read is shown as "[message]" in place of the value, so one unreadable
		  // attribute does not stop the listing.
		  value = "[" + e.getMessage() + "]";
	      }
	      buf.append(" = ");
	      if(value != null) {
		  if(t != null) {
		      if(t.isCompound()) {
			  buf.append(toString(t, value, indent));
		      } else {
			  buf.append(t.toString(value)); 
		      }
		  } else {
		      buf.append(value.toString());
		  }			 
		  // verbose is fixed at 5 here, so the value's class name is not appended.
		  if(verbose >= 10) {
		      buf.append(" (" + value.getClass().getName() + ") ");
		  }
	      } else {
		  buf.append("NULL"); 
	      }
	  }
          // Static values are shown only when no model was given, because with a model the value
          // came from getAttribute.
          if (isStatic && m == null) {
              Object staticVal = mt.getStaticAttribute(name);
              if (staticVal != null) {
                  buf.append(" = '");
                  buf.append(staticVal);
                  buf.append("'");
              } else {
                  buf.append(" = null");
              }
          }
	  buf.append(";");
	  buf.append('\n');
      }
      indent -= 2;
      indent(buf, indent);
      buf.append("}");
      return buf.toString();
  }

  protected static void indent(StringBuffer buf, int indent) {
      for(int i = 0; i < indent; i++) {
	  buf.append(' ');
      }
  }    

  /**
     Compound toXML
  */

  public Element toXML(Object data, String name, Document doc) {
      return toXML(this, data, name, doc, getModelDomain());
  }
  
  public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings) {
      return toXML(this, data, name, doc, getModelDomain(), settings);
  }
  

  public static Element toXML(ModelType compoundType, Object data, String name, Document doc, ModelDomain domain) {
      return toXML(compoundType, data, name, doc, domain, null);
  }
  
  /**
   * Data that is not a Model is wrapped: a Map through ModelStoreInMap, any other object through
   * ModelStoreInBean as a bean; null data gives an empty element. The model's own type, when it
   * has one, replaces compoundType.
   */
  public static Element toXML(ModelType compoundType, Object data, String name, Document doc, ModelDomain domain, ModelToXmlSettings settings) {
      Model m = null;

      if(data instanceof Model) {
          m = (Model)data;
      }else if(data != null) {
          if(data instanceof Map) {
	      m = new ModelBase(domain, compoundType, new ModelStoreInMap((Map)data));
          } else {
	      m = new ModelBase(domain, compoundType, new ModelStoreInBean(data));
          }
      }

      Element attr = doc.createElement(name);

      if(m == null) {
          return attr;
      }

      if(m != null && m.getModelType() != null) {
	  compoundType = m.getModelType();
      }

      if(compoundType == null) {
	  compoundType = m.getModelType();
      }

      // With no type and no settings, the defaults include both type names and the type class;
      // with a type and no settings, only type names.
      if(compoundType == null && settings == null) { // use default settings: 
	  settings = new ModelToXmlSettings();
	  settings.setIncludeTypeClass(true);
	  settings.setIncludeTypeNames(true);
      } 

      if(settings == null) { // i.e, default settings when user has asked for settings
	  settings = new ModelToXmlSettings();
	  settings.setIncludeTypeNames(true);
      }

      if (compoundType != null) {
	  // Type info goes on the element itself; an untyped model is still marked as compound when
	  // type names are wanted.
	  ModelXMLUtil.addTypeInfo(compoundType, attr, settings.includeTypeNames(), settings.includeTypeClass());
      } else if (settings.includeTypeNames()){
	  ModelXMLUtil.addTypeInfo(attr, null, ModelXMLUtil.TYPECLASS_COMPOUND); // no typename, but mark as compound (align with map mt, array mt)
      }


      String[] names = null;
      if(m != null) {
	  names = m.getAttributeNames();
      }

      {  // todo don't export tags etc?
	  for (int i = 0; names != null && i < names.length; i ++) {
	      ModelType fieldType = null;
	      String attributeName = names[i];

	      if(compoundType != null) {
		  fieldType = compoundType.getAttributeType(attributeName);
	      }

              // if attribute is transient or static - we are done
              ModelTypeFieldData f = null;

	      // Static and transient fields are never written, and fields that are not readable are
	      // skipped as well.
	      if(compoundType != null && compoundType instanceof ModelTypeFieldDataProvider &&
		 (f = compoundType.getModelTypeFieldData(attributeName)) != null && (f.isTransient() || f.isStatic())) {
		  // not stored to XML
              } else {
		  if(compoundType instanceof ModelTypeFieldDataProvider) {
		      if(f != null && ! f.isRead()) {
			  continue;
		      }
		  }


		  Object value = m.getAttribute(attributeName); // may be null

		  // A field declared with the unknown type takes the type of the model value, when that
		  // model has one.
		  if(fieldType instanceof ModelTypeUnknown && value instanceof Model) {
		      if(((Model)value).getModelType() != null) {
			  fieldType = ((Model)value).getModelType();
		      }
		  }

		  if(fieldType != null) {  // use attribute type is set
		      Element sub = ModelDomainBase.toXML(fieldType, value, doc, attributeName, settings);
		      // getChildNodes counts only child nodes, so a sub-element carrying only XML
		      // attributes is dropped unless includeEmptyChildren is set.
		      if(sub != null && (sub.getChildNodes().getLength() > 0 || settings.includeEmptyChildren())) {
			  attr.appendChild(sub);
		      }    
		  } else {
		      // With no declared type, the type comes from the value when it is a Model, otherwise
		      // from a bean type built in the domain. That domain falls back to compoundType's and
		      // then to the model's.
		      Element sub = null;
		      if(value != null) {
			  if(value instanceof Model) {
			      fieldType = ((Model)value).getModelType();
			  }
			  if(fieldType == null) {
			      if(domain == null) {
				  if(compoundType != null) {
				      domain = compoundType.getModelDomain();
				  }
				  if(domain == null) {
				      domain = m.getModelDomain();
				  }
			      }
			      if(domain != null) {
				  fieldType = domain.getOrCreateModelTypeBean(value.getClass(), false); // false: do NOT recurse to fields, they would be overwritten AND/OR checked for incompatibility
			      }
			  }
			  if(fieldType != null) {
			      sub = ModelDomainBase.toXML(fieldType, value, doc, attributeName, settings);
			  }
		      }
		      // todo do not addchild to attr!
		      if(sub == null) {
			  sub = doc.createElement(attributeName);
			  String s = "ERROR: UNKNOWN TYPE";
			  sub.appendChild(doc.createComment(s));
		      }
		      if(sub != null) { 
			  attr.appendChild(sub);
		      }
		  }
	      }
	  }
      }
      return attr;
  }

  /**  
       @return Object of type m.getModelType() (-if not null) (m replaces what is created if m is not null)  
  */
  public Object fromXML(Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings) {
      return fromXML(this, node, m, domain, msf, xmlSettings);
  }

  /**
   * xmlSettings must be non-null, since the no-extra-attributes flag is always read from it. When
   * m is null a model is created first: with the on-demand flag set to "true", an instance factory
   * is tried and ModelBase over a map store is the fallback; otherwise the type's newInstance is
   * used, and an untyped call gets a plain ModelBase.
   */
  public static Object fromXML(ModelType compoundType, Element node, ModelWrite m, ModelDomain domain,  ModelStoreFactory msf, Map xmlSettings) {
      if(m == null) {
	  if(compoundType != null) {
	      // create the model early when models are to be created on demand
              if("true".equals(xmlSettings.get(ModelXMLUtil.XMLFLAG_CREATEMODELSONDEMAND))) {
                  if(compoundType instanceof ModelInstanceFactory) {
                      try {
                          m = ModelInstanceFactoryUtil.newModelWrite((ModelInstanceFactory)compoundType);
                      } catch (Exception e) {
                          e.printStackTrace();
                          m = null;
                      }
                  }
                  if (m == null) {
                      m = new ModelBase(compoundType, new ModelStoreInMap());
                  }
              } else {
	          m = compoundType.newInstance(msf, null, null);
	      }
          } else {
              m = new ModelBase(domain);
          }
      }

      // Boolean(String) is true only for "true" in any letter case, so a missing flag means extra
      // attributes are allowed.
      boolean noExtraAttributes = new Boolean((String) xmlSettings.get(ModelXMLUtil.XMLFLAG_NOEXTRAATTRIBUTES)).booleanValue();

     

     // Types named "*" and a null type take the map path below; map types use ModelTypeMap's
     // reader and all other types use addAttributesFromElement.
     if( (compoundType != null && ! compoundType.getName().equals("*"))) { // if we don't know the type, we are a map, wc: treated as blank mt type, * is for attributevalues that does not have a typeName

         if(compoundType instanceof ModelTypeMap) {
             ModelTypeMap.addAttributesFromElement(compoundType, m, node, domain, msf, xmlSettings, noExtraAttributes);
         } else {
	     addAttributesFromElement(compoundType, m, node, domain, msf, xmlSettings, noExtraAttributes);
         }
      } else { // we are a map
	  int foundCnt = 0;
          NamedNodeMap nnm = node.getAttributes();      // maybe we should not add this info as a model attribute of nodes?
	  // On the map path every XML attribute except key, typeName and typeClass becomes a string
	  // attribute of the model.
	  for(int i = 0; i < nnm.getLength(); i ++) {
	      org.w3c.dom.Attr a = (org.w3c.dom.Attr)nnm.item(i);
	      String name = a.getName();
              String value = a.getValue();
              // key and type info are not model attributes
              if("key".equals(name)) { 
		  ;
	      } else if("typeName".equals(a.getName())) {
		  ;
	      } else if("typeClass".equals(a.getName())) {
		  ;
	      } else {
		  m.setAttribute(name, value);
		  foundCnt++;
	      }
          }

	  NodeList subs = node.getChildNodes();
	  for(int i = 0; i < subs.getLength(); i++) {
	      Node n = subs.item(i);
	      if(n != null && n instanceof Element) {
		  Element subElement = (Element)n;
		  String subName = subElement.getTagName();
		  // An existing writable child of the same name is passed to the dispatcher to be filled,
		  // and the result then replaces the attribute.
		  Object childNow = m.getAttribute(subName);
		  ModelWrite childModel = null;
		  if(childNow instanceof ModelWrite) {
		      childModel = (ModelWrite)childNow;
		  }
		  Object child = ModelXMLUtil.fromXMLDispatcher(subElement, null, childModel, domain, msf, xmlSettings);
		  m.setAttribute(subName, child); // will be set/replaced
		  foundCnt++;
	      }
	  }
	  
	  // TODO: use typeclass???
	  if(foundCnt == 0 && subs.getLength() > 0) {
	      // this is from an attr in a map element
	      // has no subElements but string data in attribute is simple
	      Node n = subs.item(0);
	      // Reached when no attribute or element was found but child nodes exist: for <v>abc</v>
	      // the first child is text, so the string "abc" is returned instead of the model.
	      if(n instanceof CharacterData) {
		  String s = ((CharacterData)n).getData();
		  return s; // a simple string instead of a map
	      }
	  } 
      }

      
      return m;
  }

    /**
     * Child elements are first indexed by tag name. Declared tags go into nameToNode, where a
     * repeated tag replaces the earlier one unless noExtraAttributes is set, in which case it
     * throws. Undeclared tags are collected separately and cause an UnknownAttributeException only
     * under noExtraAttributes; otherwise they are ignored.
     */
    static void addAttributesFromElement(ModelType compoundType, ModelWrite m, 
					 Element node, ModelDomain domain,
					 ModelStoreFactory msf, 
					 Map xmlSettings, 
					 boolean noExtraAttributes) {

	String[] attrNames = compoundType.getAttributeNames();

        HashMap<String, Node> nameToNode = new HashMap<String, Node>();
	HashSet<Node> leftoverNodes = new HashSet<Node>();

	NodeList subs = node.getChildNodes();
	for(int nodeIndex =0; nodeIndex < subs.getLength(); nodeIndex++) {
	    Node maybe = subs.item(nodeIndex);
	    if(! (maybe instanceof Element)) {
		continue;
	    }

	    String tagName = ((Element)maybe).getTagName();	    
	    ModelType subMt = compoundType.getAttributeType(tagName);
		
	        if(subMt != null) {

		    if(noExtraAttributes &&
	               nameToNode.get(tagName) != null) {
			String msg = "XML for Model of type " +
		                     compoundType.getName() + 
			             " has repeated attribute " +
					     tagName;
			msg += ", xml='" + ModelXMLUtil.toString(maybe) +
		                                     "'";
			throw new RuntimeException(msg);

		    } else {
			nameToNode.put(tagName, maybe);
		    }
		} else {
		    leftoverNodes.add(maybe);
		}

	}

	if(leftoverNodes.size() > 0 && noExtraAttributes) {
	    String msg = "XML for Model of type " + 
	                  compoundType.getName() + " has " +
	                  "unknown attributes: ";
	    Iterator<Node> i = leftoverNodes.iterator();
	    while(i.hasNext()) {
		msg += i.next();
		if(i.hasNext()) {
		    msg += ",";
		}
	    }
	    msg += ", xml='" + ModelXMLUtil.toString(node) + "'";
	    throw new UnknownAttributeException(msg);
	}
	  
	// Values are applied in declared-field order, not document order.
	addChildNodesAsAttributes(compoundType, m, node, domain, msf, xmlSettings, attrNames, nameToNode);		
     }

    /**
     * For each declared name, a matching child element is decoded; when there is none, an XML
     * attribute of that name on the parent element is used instead. Static fields are skipped.
     * Non-writable fields are still decoded but never set.
     */
    static void addChildNodesAsAttributes(ModelType compoundType, 
					  ModelWrite m, Element node, 
					  ModelDomain domain,
					  ModelStoreFactory msf, 
					  Map xmlSettings,
					  String[] attrNames, 
					  HashMap<String, Node> nameToNode) {
	
		for(int i = 0; i < attrNames.length; i++) {
		    String name = attrNames[i];
		    Node n = nameToNode.get(name);
		    if(n != null && n instanceof Element) {
			boolean isWrite = true;
			ModelType subMt = compoundType.getAttributeType(name);
			Element subElement = (Element)n;
			
			if(compoundType instanceof ModelTypeFieldDataProvider) {
				ModelTypeFieldData fieldData = compoundType.getModelTypeFieldData(name);
				if(fieldData != null && fieldData.isStatic()) {
					continue;
				}
				if(fieldData != null && ! fieldData.isWrite()) {
					isWrite = false;
				}
				// Fields tagged as element references are decoded without a type, from the element
				// chosen by getRootElementForRefAttribute.
				if (fieldData != null && isRefAttribute(fieldData)) {
					subMt = null; // special case for ref attributes, to handle this do as basic type
					subElement = getRootElementForRefAttribute(fieldData, subElement);
				}
			}
			// A type named "?" is treated as no type, so the dispatcher works from the element's
			// own type info.
			if(subMt != null && "?".equals(subMt.getName())) {
			    subMt = null;
			}
			Object childNow = m.getAttribute(name);

			// An existing plain List for an array field is wrapped in ModelListBase so the
			// dispatcher can fill it as a writable model.
			if(subMt != null &&
			   subMt instanceof ModelTypeArray &&
			   childNow != null &&
			   ! (childNow instanceof ModelWrite) &&
			   childNow instanceof List) {

			    childNow = new ModelListBase(compoundType.getModelDomain(), (List)childNow);
			}

			ModelWrite childModel = null;
			if(childNow instanceof ModelWrite) {
				childModel = (ModelWrite)childNow;
			}
			Object child = ModelXMLUtil.fromXMLDispatcher(subElement, subMt, childModel, domain, msf, xmlSettings);
			if(isWrite) {
				m.setAttribute(name, child);
			}
		    } else {     // maybe it's an attribute of n
			// DOM returns an empty string for a missing attribute, so only non-empty values are
			// set. For example, age="5" on a field whose type supports string import is set to
			// importFromString("5"), and otherwise to the string "5".
			String a = node.getAttribute(name);
			if(a != null && a.length() > 0) {
			    Object o = a;
			    if(m.getModelType() instanceof ModelTypeFieldDataProvider) {
				ModelTypeFieldData mtf = m.getModelType().getModelTypeFieldData(name);
				if(mtf != null && mtf.getModelType().hasStringExportImportSupport()) {
				    o = mtf.getModelType().importFromString(a);
				}
			    }
			    m.setAttribute(name, o);
			}
		    }
		}
    }
    
    /**
     * DOM returns an empty string for a missing attribute, so the first branch runs only when both
     * typeName and typeClass are absent or empty; the first child element is then taken as the
     * value, and none at all throws. An element with either type attribute is returned unchanged.
     */
    private static Element getRootElementForRefAttribute(ModelTypeFieldData fieldData,
			Element subElement) {
		if (subElement.getAttribute(
				"typeName")
				.length() <= 0 &&
				subElement.getAttribute(
						"typeClass")
						.length() <= 0) {
			// value has no type class, might be external case
			NodeList childNodes = subElement.getChildNodes();
			for (int j=0; j<childNodes.getLength(); j++) {
				Node item = childNodes.item(j);
				if (item instanceof org.w3c.dom.Element) {
					return (org.w3c.dom.Element) item;
				}
			}
			throw new RuntimeException("Couldn't find value for reference attribute " +
					fieldData.getName());
		}
		return subElement;
	}

	private static boolean isRefAttribute(ModelTypeFieldData fieldData) {
			// Any tag keyed by the XmlElementRef class name marks a reference field, whatever its
			// value.
			String refTag = fieldData.getTag(XmlElementRef.class.getName());
			boolean isRefAttribute = refTag != null;
			return isRefAttribute;
	}
   

    // create 2 model_types which creates a model that describes all ModelTypes
    
    static ModelTypeCompound createOwnTypes(ModelDomain  domain) {
        return createOwnTypes(domain, ModelTypeCompound.class);
    }

    /**
     * Locking on the class object serializes concurrent calls for the same class. The meta type is
     * named after javaClass, and the field-data type with its seven attributes is reused when the
     * domain already has it; its typeModel attribute points back at the meta type, which lets
     * nested type definitions be described. A new array type is registered on every call, and the
     * meta type is registered last, after its attributes array is added.
     */
    public static ModelTypeCompound createOwnTypes(ModelDomain  domain, Class<?> javaClass) {
	    ModelTypeCompound myType = null;

	    synchronized(javaClass) {

	        ModelType stringType =  domain.getModelType(String.class.getName());
	        ModelType longType =  domain.getModelType(Long.class.getName());
		
	        myType = new ModelTypeCompound(domain, javaClass.getName());
                addStandardAttributes(myType);

	        String fieldDataTypeName = ModelTypeFieldData.class.getName();

                ModelTypeCompound _attributeType = (ModelTypeCompound)domain.getModelType(fieldDataTypeName);
	    
                long modifiers = 3;

                if(_attributeType == null) {
	            _attributeType = new ModelTypeCompound(domain, fieldDataTypeName);
	            _attributeType.addAttribute("name", stringType, modifiers);
	            _attributeType.addAttribute("modifiers", longType, modifiers, "Attribute modifiers, See ModelTypeFieldData.MOD_xxx");
	            _attributeType.addAttribute("typeName", stringType, modifiers, "ModelType of attribute");
	            _attributeType.addAttribute("typeModel", myType, modifiers, "ModelType definition of attribute");
	            _attributeType.addAttribute("tags", stringType, modifiers, "Tags, name/value pairs, for attribute");
	            _attributeType.addAttribute("description", stringType, modifiers, "Attribute description");
	            _attributeType.addAttribute("value", stringType, modifiers, "Attribute value (static only)");

	            domain.addModelType(_attributeType);
	        }

	        ModelTypeArray attrArrType = new ModelTypeArray(domain, fieldDataTypeName + "[]", _attributeType);
	        domain.addModelType(attrArrType);


	   
	        myType.addAttribute(TAG_ATTRIBUTES,attrArrType , modifiers, "Array describing all attributes");
	        domain.addModelType(myType);
	   
            }
        return myType;
    }


    /**
     * Describes compoundType as a model of metaType whose "attributes" list holds one field model
     * per field, keyed "0", "1" and so on in declaration order. Each field model gets its name,
     * description, modifiers as a Long, tags and either a type name or a nested type model.
     */
    public static Model getModelTypeAsModel(ModelType metaType, ModelType compoundType, String typeClass, boolean includeSubModelsIfNotInDomain) {
	ModelDomain domain = metaType.getModelDomain();

	ModelWrite modelBase = new ModelBase(domain, metaType);

        setStandardAttributes(modelBase, compoundType.getName(), typeClass, compoundType.getClass());

	ModelWrite arr =  new ModelListBase(domain, metaType.getAttributeType(TAG_ATTRIBUTES), new ModelStoreInVector());
	modelBase.setAttribute(TAG_ATTRIBUTES, arr);

	String[] attrNames = compoundType.getAttributeNames();
	for(int i = 0; i < attrNames.length; i++) {
            String name = attrNames[i]; 
            ModelTypeFieldData f = null;
            if(compoundType instanceof ModelTypeFieldDataProvider) {
	  	f = compoundType.getModelTypeFieldData(name);  
	    }
	
	    String fieldDataTypeName = ModelTypeFieldData.class.getName();
	    ModelWrite fieldModel = new ModelBase(domain, domain.getModelType(fieldDataTypeName));  
	    fieldModel.setAttribute(TAG_NAME, name);
	    fieldModel.setAttribute(TAG_DESCRIPTION, f != null ? f.getDescription() : null);
	    
	    if(f != null) {
		fieldModel.setAttribute(TAG_MODIFIERS, new Long(f.getModifiers()));
  	        String[]tags = f.getTagNames();
	        if(tags.length > 0) {
		    // populateModelTypeFromModel splits this text on "," and then on "=", so tags a→1 and
		    // b→2 are written as "a=1,b=2".
		    StringBuffer buf = new StringBuffer();
		    for(int t = 0; t < tags.length; t++) {
		        buf.append(tags[t]);
		        buf.append("=");
		        buf.append(f.getTag(tags[t]));
		        if(t+1 < tags.length) {
			    buf.append(",");
		        }
		    }
		    fieldModel.setAttribute(TAG_TAGS, buf.toString());
	        }
	    }


	    ModelType subType  = compoundType.getAttributeType(name);
	    boolean isTypeInDomain = false;
	    ModelType subTypeInDomain = null;

	    if(subType != null) {
	         subTypeInDomain = domain.getModelType(subType.getName());
		 if(subTypeInDomain != null) {
		     isTypeInDomain = true;
		 }
	    }

	    // A type name is written when the field type is in the domain or nested models were not
	    // requested, and only then is a static value stored. Otherwise a type supporting
	    // ModelTypeXMLSupport contributes its own type model as a child.
	    if(isTypeInDomain || (! includeSubModelsIfNotInDomain)) {
		fieldModel.setAttribute("typeName", subType.getName());
		if(f != null && f.isStatic()) {
		    fieldModel.setAttribute(TAG_STATICVALUE, compoundType.getStaticAttribute(name));
                }
	    } else {  // todo; what if type is base, missing in domain but of compoundType - WHAT DO WE DO THEN?
		if(subType != null && subType instanceof ModelTypeXMLSupport) {
		    Model subTypeModel = ((ModelTypeXMLSupport)subType).getModelTypeAsModel();
		    if(subTypeModel != null) {
			fieldModel.setChild(TAG_MODELTYPEMODEL, subTypeModel);
                    }
                }
	    }
	    arr.setAttribute(String.valueOf(i), fieldModel);
	    arr.setAttribute(String.valueOf(i), fieldModel);
	}
	return modelBase;
    }

    public Model getModelTypeAsModel() {
	// The meta type is looked up under this object's class name and, if absent, built by
	// createOwnTypes for ModelTypeCompound.
	ModelType my = getModelDomain().getModelType(getClass().getName());
	if(my == null) {
	    my = ModelTypeCompound.createOwnTypes(getModelDomain());
        }
	return getModelTypeAsModel(my, this, ModelXMLUtil.TYPECLASS_COMPOUND, true);
    }

    public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception {
	return createModelTypeFromModel(getModelDomain(), modelTypeModel);
    }

    public static ModelType createModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception {
	// The new type's name comes from the "typeName" attribute of the model.
	ModelTypeCompound mt = new ModelTypeCompound(domain, (String)modelTypeModel.getAttribute("typeName"));	

        mt.populateModelTypeFromModel(domain, modelTypeModel);

	return mt;
    }
    
    /** 
     * Populates the modeltype with additional model type fields from 
     * modelTypeModel.
     * 
     * @param domain
     * @param modelTypeModel
     * @throws Exception
     */
    void populateModelTypeFromModel(ModelDomain domain, Model modelTypeModel) throws Exception {
	// Field models are read at keys "0", "1", … until the first missing key, so a gap ends the
	// reading. A null attributes model adds nothing.
	Model attributes = (Model)modelTypeModel.getAttribute(TAG_ATTRIBUTES);

	if(attributes == null) {
	     return;
        }

	int i = 0;

        while(true) {
	    Model field = (Model)attributes.getAttribute(String.valueOf(i));
	    if(field == null) {
	        break;
	    }

	    Long modifiersLong =  (Long)field.getAttribute(TAG_MODIFIERS);	    
	    // A missing modifiers value defaults to 3, matching the short addAttribute forms.
	    if(modifiersLong == null) {
	        modifiersLong = new Long(3L);
	    }

	    String tags = (String)field.getAttribute(TAG_TAGS);
	    Map<String, String> tagMap = null;
	    if(tags != null) {
	        tagMap = new HashMap<String, String>();
	        // Tags are parsed as comma-separated pairs: "a=1,b" gives a→1 and b→b, while a piece
	        // with two "=" signs such as "a=b=c" is dropped.
	        String[]tagPairs = tags.split(",");
	        for(int p = 0; p < tagPairs.length; p++) {
		    String[]pair = tagPairs[p].split("=");
		    if(pair.length == 2) {
		        tagMap.put(pair[0], pair[1]);
		    } else if(pair.length == 1) {
		        tagMap.put(pair[0], pair[0]);
		    }
	        }
	    }

            Object modelTypeName = field.getAttribute("typeName");
	    Model modelTypeDef = (Model)field.getAttribute(TAG_MODELTYPEMODEL);

	    ModelType fmt;
	    ModelType fieldModelType;
	    
            // A named field type must already be in the domain, or an Exception is thrown; a field
            // with no type name gets the "*" type.
            if (modelTypeName != null && modelTypeName instanceof String) { 
	        fieldModelType = domain.getModelType((String)modelTypeName);
		if(fieldModelType == null) {
		    throw new Exception("Type " + getName() + " references missing type " + modelTypeName + " - maybe the definition for that type has not been created yet"); 
                }
	    } else {  //  todo, check that all fields are left out
		fieldModelType = domain.getModelType("*");
	    }
	    // A nested type model carrying a type name overrides the named type, and is built through
	    // the domain.
	    if(modelTypeDef != null && modelTypeDef.getAttribute("typeName") != null) {	

	       fmt = domain.createModelTypeFromModel(modelTypeDef);   	        
	   
	     } else {
		fmt =  fieldModelType;
	     }
	     
	    // Fields already present are left as they are, so populating twice adds only new names and
	    // never throws for duplicates.
	    ModelTypeFieldData existingField = getModelTypeFieldData((String)field.getAttribute(TAG_NAME));
	    if(existingField == null) {
	        addAttribute((String)field.getAttribute(TAG_NAME), 
	  		         fmt,
			         modifiersLong.longValue(),
			         (String)field.getAttribute(TAG_DESCRIPTION),
			         tagMap);
                // When bit value 8 is set in the modifiers, the stored value is applied as the
                // type's static value for that name.
                if((modifiersLong.longValue() & 8L) != 0L){
                    Object staticValue = field.getAttribute(TAG_STATICVALUE);
                    setStaticAttribute((String)field.getAttribute(TAG_NAME), staticValue);
                }
            }
            i++;
        }
    }
    
}
