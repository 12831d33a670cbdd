/*
 * Converts a content object into a standalone XML DOM document. The object is wrapped in a
 * bean-backed model whose type is looked up in the injected model domain by the interface class's
 * fully qualified name. The domain's static toXML conversion, run with versioned-model settings,
 * produces an element that becomes the root of a new empty document.
 */
package com.dorvavia.content.integration.xml;

import com.google.inject.Inject;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelStoreInBean;
import com.dorvavia.model.ModelType;
import com.dorvavia.unified.content.UnifiedContent;
import com.dorvavia.unified.content.impl.VersionedModelToXmlSettings;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports a {@link UnifiedContent} to an XML {@link Document}.
 * The standard object is wrapped in a model of the given model domain
 * and converted to XML using the common {@link ModelDomain} conversion.
 */
public class StandardRepresentationXMLExporter {
    
    private final ModelDomain modelDomain;
    
    @Inject
    public StandardRepresentationXMLExporter(ModelDomain modelDomain) {
        this.modelDomain = modelDomain;
    }
    
    public Document exportXML(UnifiedContent representation, Class<? extends UnifiedContent> interfaceClass) {
        
        UnifiedContent standardObject = representation;
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        
        try {
            // A parser configuration failure is rethrown unchecked, so callers need not handle it.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        
        // The lookup uses getName(), so the domain must hold a type under the fully qualified
        // interface name, for example com.dorvavia.unified.content.Article_v1.
        ModelType modelType = modelDomain.getModelType(interfaceClass.getName());
        Model articleModel = new ModelBase(modelType, new ModelStoreInBean(standardObject));

        Document doc = builder.newDocument();
        
        Element top = ModelDomainBase.toXML(articleModel, doc, new VersionedModelToXmlSettings());
        
        // The element returned by toXML becomes the document's root here.
        doc.appendChild(top);

        return doc;
    }
    

}
