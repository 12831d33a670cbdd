/*
 * Turns a DOM element into a plain object by parsing it as a model with fixed settings and then
 * unwrapping the model. The constructor builds the settings map, and a store factory from the
 * given bean provider. Both conversion methods share that map and factory; the Document overload
 * simply delegates with its root element.
 */
package com.dorvavia.model.impl;

import com.google.inject.Inject;
import com.dorvavia.common.collections.Pair;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreFactoryFactory;
import com.dorvavia.model.ModelXMLUtil;
import com.dorvavia.model.PojoAsModel;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**  
 *  Provides a service to convert XML representation of Model Objects to obj.
 */
public class ConvertXMLRepresentationToStandardObject {
    private final ModelDomain modelDomain;
    private final Map<String, String> xmlSettings;
    private ModelStoreFactory modelStoreFactory;

    /**
     * Defaults to reflective instantiation through BeanInstanceProviderGeneric.
     */
    public ConvertXMLRepresentationToStandardObject(ModelDomain domain){
        this(domain, new BeanInstanceProviderGeneric());
    }

    @Inject
    public ConvertXMLRepresentationToStandardObject(ModelDomain modelDomain, BeanInstanceProvider beanInstanceProvider){
        this.modelDomain = modelDomain;
        xmlSettings = new HashMap<>();
        xmlSettings.put(ModelXMLUtil.XMLFLAG_NOEXTRAATTRIBUTES, "true");
        xmlSettings.put("requireExplicitType", "true");
        modelStoreFactory = ModelStoreFactoryFactory.newInstance(beanInstanceProvider, true);
    }

    /**
     * Returns the live mutable map, so changes made by callers apply to every later conversion.
     */
    public Map<String, String> getXmlSettings() {
        return xmlSettings;
    }

    public Pair<Object, String> convertXMLToStandardObject(Document xmlDocument) throws IllegalArgumentException{
        Element documentElement = xmlDocument.getDocumentElement();
        return convertXMLToStandardObject(documentElement);
    }

    public Pair<Object, String> convertXMLToStandardObject(Element element){
        String topElementName = element.getNodeName();
        Model model = (Model) ModelXMLUtil.fromXMLDispatcher(element, null,
                null,
                modelDomain,
                modelStoreFactory,
                xmlSettings);

        Object bean = PojoAsModel.unwrapModel(model);
        // Pairs the unwrapped bean with the root element's node name, e.g. an element <order>
        // yields (bean, "order").
        return new Pair<Object, String>(bean,topElementName);
    }
}
