/*
 * Combines several model types into one compound type whose instances hold one child model per
 * member type. Each child is named by the member's position as a decimal string ("0", "1", …).
 * Attribute lookups walk the members in the order they were added, and the first member that
 * declares a name wins; hits are cached in _nameToTypeInfo. addModelType clears both lazy caches.
 * getAttribute and setAttribute send each name to the child under the cached index, while merge
 * assembles a model from existing instances by placing each under the index of its type name.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@PublicApi
public class ModelTypeMerge
    extends ModelTypeAbstract
    implements ModelTypeFieldDataProvider
{
    /**
     * Pseudo-attribute: getAttribute always answers it with the member list, while
     * getAttributeType maps it to the domain's List type only when no member declares it.
     */
    public static final String TYPESATTRNAME = "_types";

    /**
     * Members in addition order; a member's position here is also its child name in every
     * instance.
     */
    protected Vector<ModelType> _types;

    /**
     * Member type name to position in _types; used to reject duplicate names and by merge to pick
     * the child slot.
     */
    protected Map<String, Integer> _typeIndex = new HashMap<>();

    /**
     * Lazy union of member attribute names; null means it must be rebuilt.
     */
    protected String[] _attrNames;
    /**
     * Lazy cache from attribute name to {attribute type, child name, declaring member type}; only
     * found names are stored, so unknown names are searched again on every call.
     */
    protected HashMap _nameToTypeInfo;

    public ModelTypeMerge(ModelDomain domain, String name)
    {
        super(domain,name);
        _types = new Vector<>();
    }

    public void addModelType(ModelType mt)
    {
        // The duplicate check comes before any change, so a rejected type leaves the list, index
        // and caches untouched.
        Integer existing = _typeIndex.get(mt.getName());
        if (existing != null) {
            throw new IllegalStateException("Can't add type with same name as already added type");
        }

        _types.add(mt);
        // The new member's index is its final position, e.g. the third type added gets 2.
        _typeIndex.put(mt.getName(), _types.size() - 1);

        // Clear both caches so later lookups see the new member's attributes.
        _attrNames = null;
        _nameToTypeInfo = null;
    }

    public List<ModelType> getModelTypes()
    {
        // Returns the internal list itself; add members only through addModelType so _typeIndex
        // and the caches stay in step.
        return _types;
    }

    public boolean isCompound()
    {
        return true;
    }

    public String[] getAttributeNames()
    {
        if (_attrNames!=null)
            return _attrNames;
        // Builds the union in first-seen order with duplicates dropped, e.g. members with [a,b]
        // and [b,c] give [a,b,c].
        HashSet names=new HashSet();
        Vector namesInOrder=new Vector();

        for(int i=0;i<_types.size();i++)
        {
            ModelType mt=_types.get(i);
            String [] n=mt.getAttributeNames();
            for(int j=0;j<n.length;j++)
                if (!names.contains(n[j]))
                {
                    names.add(n[j]);
                    namesInOrder.add(n[j]);
                }
        }
        _attrNames=(String[])namesInOrder.toArray(new String[0]);
        return _attrNames;
    }

    public ModelTypeFieldData getModelTypeFieldData(String name)
    {
        Object [] extra=new Object[2];
        ModelType attrType=getAttributeType(name,extra);
        if (attrType==null) return null;
        // extra[1] holds the declaring member type, not the attribute's own type, so field data
        // comes from the member that owns the name.
        ModelType subType=(ModelType)extra[1];
        if (subType instanceof ModelTypeFieldDataProvider)
            return ((ModelTypeFieldDataProvider)subType).getModelTypeFieldData(name);
        return null;
    }

    /**
     * @param extra as many elements as requested:
     * child (instance name as string), modeltype
     */
    public ModelType getAttributeType(String name,Object [] extra)
    {
        // On the first call the cache is only created, because an empty map cannot hold a hit.
        if (_nameToTypeInfo==null)
            _nameToTypeInfo=new HashMap();
        else
        {
            Object [] res=(Object [])_nameToTypeInfo.get(name);
            if (res!=null)
            {
                if (extra!=null)
                {
                    extra[0]=res[1];
                    extra[1]=res[2];
                }
                return (ModelType)res[0];
            }
        }

        // First match wins: if members 0 and 1 both declare "x", "x" always resolves to child "0".
        for(int i=0;i<_types.size();i++)
        {
            ModelType mt=_types.get(i);
            ModelType attrType=mt.getAttributeType(name);
            if (attrType!=null)
            {
                Object [] res=new Object[3];
                res[0]=attrType;
                // Child name is the position as a decimal string, matching the names newInstance
                // and merge use.
                res[1]=new Integer(i).toString(); // child instancename
                res[2]=mt;
                _nameToTypeInfo.put(name,res);
                if (extra!=null)
                {
                    extra[0]=res[1];
                    extra[1]=mt;
                }
                return attrType;
            }
        }
        // Reached only when no member declares the name; this fallback is not cached.
        if (TYPESATTRNAME.equals(name))
        {
            return _domain.getModelType(List.class.getName());
        }

        return null;
    }
    public ModelType getAttributeType(String name)
    {
        return getAttributeType(name,null);
    }

    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore) {
        // The new model gets one child per member, each created with the same factory, name and
        // store.
        ModelWrite m=modelStoreFactory.newModelWrite(this, myStore, name);
        for(int i=0;i<_types.size();i++)
        {
            ModelType mt=_types.get(i);
            ModelWrite mw=mt.newInstance(modelStoreFactory, name, myStore);
            m.setChild(String.valueOf(i),mw);
        }
        return m;
    }

    public Object getAttribute(Model m,String groupName,String name)
    {
        ModelStore ms=m.getModelStore();

        // Checked before the member lookup, unlike in getAttributeType where members take
        // precedence.
        if (TYPESATTRNAME.equals(name))
        {
            return getModelTypes();
        }
	{
	    Object [] extra=new Object[2];
	    ModelType mt=getAttributeType(name,extra);
	    if (mt==null) return null;	
	    // The attribute type is swapped for the declaring member type, because that member reads
	    // the value from its own child.
	    mt=(ModelType)extra[1];
	    String i=(String)extra[0];
	    Model childModel= (Model)m.getChild(i);
		
	    if (childModel!=null)
	    {
		Object v=mt.getAttribute(childModel,name);
		if (v!=null)
		    return v;
	    }
		
	    // Reached when the child is missing or returned null; falls back to a static attribute of
	    // this merged type.
	    Object v=getStaticAttribute(name);
		
	    return v;
	}
    }

    public void setAttribute(Model m, String name,Object value)
    {
        setAttribute(m,null,name,value);

    }

    public void setAttribute(Model m,String groupName, String name,Object value)
    {
	{
	    Object [] extra=new Object[2];
	    ModelType mt=getAttributeType(name,extra);
	    // Unknown names are ignored, and a write is dropped when the child for the declaring
	    // member is absent.
	    if (mt==null) return;
	    mt=(ModelType)extra[1];
	    String i=(String)extra[0];
	    Model childModel= (Model)m.getChild(i);
		
	    if (childModel!=null)
		mt.setAttribute(childModel,groupName, name,value);
	}
    }



    /** Convert data to string */

    public String toString(Object o)
    {
        return ModelTypeCompound.toString(this,o);
    }

    public Element toXML(Object data, String name, Document doc)
    {
        return ModelTypeCompound.toXML(this,data,name,doc, getModelDomain());
    }
    public Object fromXML(Element node,ModelWrite m,ModelDomain domain, ModelStoreFactory msf, Map xmlSettings)
    {
        return ModelTypeCompound.fromXML(this,node,m,domain, msf, xmlSettings);
    }

    public ModelType createModelTypeFromModel(Model modelTypeModel)
    {
        throw new RuntimeException("operation not supported");
    }

    public ModelWrite merge(Model... models) {
        // Each given model goes under the child slot of its type's position; the lookup is by type
        // name only.
        ModelBase mergedModel = new ModelBase(getModelDomain(), this);

        for (int i = 0; i < models.length; i++) {
            Model model = models[i];
            Integer index = _typeIndex.get(model.getModelType().getName());
            if (index == null) {
                // A model whose type name is not a member aborts the whole merge with
                // IllegalArgumentException.
                throw unsupportedModelTypeException(model);
            }

            mergedModel.setChild(String.valueOf(index), model);
        }

        return mergedModel;
    }

    /**
     * Builds a message naming the rejected type, this type and all member names joined by commas
     * in addition order.
     */
    private IllegalArgumentException unsupportedModelTypeException(Model model) {
        StringBuilder buf = new StringBuilder("Model type " + model.getModelType().getName() + " not supported by type " + getName());

        buf.append(" (Supported types: ");

        String sep = "";
        for (ModelType modelType : getModelTypes()) {
            buf.append(sep);
            buf.append(modelType.getName());
            sep = ",";
        }

        String message = buf.toString();

        IllegalArgumentException illegalArgumentException = new IllegalArgumentException(message);

        return illegalArgumentException;
    }
}
