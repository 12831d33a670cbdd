package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ModelType that writes its values, and itself as a Model, to XML and reads them back.
 */
@PublicApi
public interface ModelTypeXMLSupport
{
    public Element toXML(Object data, String name, Document doc);

    public Element toXML(Object data, String name, Document doc, ModelToXmlSettings settings);

    public Object fromXML(Element node, ModelWrite m, ModelDomain domain,
                          ModelStoreFactory modelStoreFactory, Map xmlSettings);

    /**
     * This type described as a Model, which createModelTypeFromModel turns back into a type.
     */
    public Model getModelTypeAsModel();

    public ModelType createModelTypeFromModel(Model typeModel) throws Exception;
}
