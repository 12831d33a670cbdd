package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/*
 * Represents a unspecified model type from getChild, getChildren and getAttribute.
 * Its values can't be set and it can't create model types from models.
 */

@PublicApi
public class ModelTypeUnknown extends ModelTypeAbstract {

	public ModelTypeUnknown(ModelDomain domain) {
		// "?" is both the type name and its toString form.
		super(domain, "?");
	}

    @Override
    public String toString() {
        return "?";
    }


    @Override
    public Element toXML(Object data, String name, Document doc) {
    	Model model = null;
    	ModelType dataType = null;
    	Element attr = null;
    	
    	// Null data produces no element.
    	if(data == null)
    		return null;
   
		// Models are written by the domain's own serializer, and the name parameter is not used
		// for them. Any other object becomes an element named name, holding its toString value.
		if (data instanceof Model) {
			model = (Model) data;
			dataType = model.getModelType();

			attr = ModelDomainBase.toXML(model, doc);

		} else {
			// plain objects are written as an element holding their string value
			attr = doc.createElement(name);
			Text valueStr = doc.createTextNode(data.toString());
			attr.appendChild(valueStr);
		}

		return attr;

    }
     
    

	/**
	 * Delegates to the generic XML dispatcher without a known model type.
	 */
	@Override
    public Object fromXML(Element node, ModelWrite m, ModelDomain domain, ModelStoreFactory msf, Map xmlSettings) {
		// The type passed is null, so the dispatcher works from the element alone.
		return ModelXMLUtil.fromXMLDispatcher(node, null, m, domain, msf, xmlSettings);
	}

    @Override
    public void setAttribute(Model m, String name, Object value) {
        // Both setAttribute overloads always throw, so values of this type can't be set.
        throw new RuntimeException("unknown types can't have their values set");
    }

    @Override
    public void setAttribute(Model m, String groupName, String name, Object value) {
        throw new RuntimeException("Basic types can't have their values set");
    }

    @Override
    public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception {
        throw new RuntimeException("operation not supported");
    }
}
