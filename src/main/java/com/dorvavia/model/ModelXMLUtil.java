package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads models from XML written by the ModelTypeXMLSupport types, and writes the type
 * information and text of XML nodes.
 */
@PublicApi
public class ModelXMLUtil
{
    public static final String ATTR_TYPENAME = ModelTypeAbstract.ATTR_MODELTYPENAME;
    public static final String ATTR_TYPECLASS = ModelTypeAbstract.ATTR_TYPECLASS;

    public static final String TYPECLASS_BASIC = "basic";
    public static final String TYPECLASS_COMPOUND = "compound";
    public static final String TYPECLASS_BEAN = "bean";
    public static final String TYPECLASS_POJO = "pojo";
    public static final String TYPECLASS_ARRAY = "array";
    public static final String TYPECLASS_MAPPING = "mapping";
    public static final String TYPECLASS_MAP = "map";

    /** "true": models are created on demand from their type instead of the store factory. */
    public static final String XMLFLAG_CREATEMODELSONDEMAND = "createModelsOnDemand";
    /** "true": elements the type doesn't know, or repeated ones, are errors. */
    public static final String XMLFLAG_NOEXTRAATTRIBUTES = "noExtraAttributes";
    /** "false": a given type is used even when the element's typeName names another type. */
    public static final String XMLFLAG_TYPEMUSTMATCHTYPENAME = "typeMustMatchTypeName";
    /** "true": an element whose type is neither given nor named is an error. */
    public static final String XMLFLAG_REQUIREEXPLICITTYPE = "requireExplicitType";

    /**
     * The type class written for mt, as read back by ModelDomainBase.createModelTypeFromModel.
     */
    public static String getTypeClass(ModelType mt)
    {
        if (mt.isBasic()) {
            return TYPECLASS_BASIC;
        } else if (mt instanceof ModelTypeMap) {
            return TYPECLASS_MAP;
        } else if (mt.isArray()) {
            return TYPECLASS_ARRAY;
        } else if (mt instanceof MappingModelType) {
            return TYPECLASS_MAPPING;
        } else if (mt instanceof ModelTypeBean) {
            return TYPECLASS_BEAN;
        } else if (mt instanceof ModelTypePojo) {
            return TYPECLASS_POJO;
        }
        return TYPECLASS_COMPOUND;
    }

    public static void addTypeInfo(ModelType mt, Element element,
                                   boolean includeTypeName, boolean includeTypeClass)
    {
        addTypeInfo(element,
                    includeTypeName ? mt.getName() : null,
                    includeTypeClass ? getTypeClass(mt) : null);
    }

    /**
     * Sets the typeName and typeClass attributes that are not null.
     */
    public static void addTypeInfo(Element element, String typeName, String typeClass)
    {
        if (typeName != null) {
            element.setAttribute(ATTR_TYPENAME, typeName);
        }
        if (typeClass != null) {
            element.setAttribute(ATTR_TYPECLASS, typeClass);
        }
    }

    public static Object fromXMLDispatcher(Node node, ModelWrite m, ModelDomain domain,
                                           ModelStoreFactory msf)
    {
        return fromXMLDispatcher(node, null, m, domain, msf, null);
    }

    /**
     * Reads the value of node. The type is mt, else the type of m, else the one named by the
     * element's typeName; a named type replaces a given one unless typeMustMatchTypeName is
     * "false". Without any type the element is read by its typeClass, or as a map (or a string
     * for plain text). m, if given, is filled instead of a new model.
     */
    public static Object fromXMLDispatcher(Node node, ModelType mt, ModelWrite m, ModelDomain domain,
                                           ModelStoreFactory msf, Map xmlSettings)
    {
        if (node == null) {
            return null;
        }
        if (node instanceof Document) {
            node = ((Document) node).getDocumentElement();
        }
        if (!(node instanceof Element)) {
            return node.getTextContent();
        }
        if (xmlSettings == null) {
            xmlSettings = new HashMap();
        }
        if (msf == null && domain != null) {
            msf = domain.getModelStoreFactory();
        }
        Element element = (Element) node;

        if (mt == null && m != null) {
            mt = m.getModelType();
        }
        if (mt instanceof ModelTypeUnknown) {
            mt = null;
        }

        String typeName = element.getAttribute(ATTR_TYPENAME);
        if (typeName.length() > 0 && domain != null) {
            if (mt == null) {
                mt = domain.getModelType(typeName);
                if (mt == null) {
                    throw new IllegalArgumentException("Unknown typeName '" + typeName
                                                       + "' for element " + element.getTagName());
                }
            } else if (!typeName.equals(mt.getName())
                       && !"false".equals(xmlSettings.get(XMLFLAG_TYPEMUSTMATCHTYPENAME))) {
                ModelType named = domain.getModelType(typeName);
                if (named != null && !(named instanceof ModelTypeUnknown)) {
                    mt = named;
                }
            }
        }

        if (mt instanceof ModelTypeUnknown) {
            mt = null;
        }
        if (mt != null) {
            if (mt instanceof ModelTypeXMLSupport) {
                return ((ModelTypeXMLSupport) mt).fromXML(element, m, domain, msf, xmlSettings);
            }
            return ModelTypeCompound.fromXML(mt, element, m, domain, msf, xmlSettings);
        }

        if ("true".equals(xmlSettings.get(XMLFLAG_REQUIREEXPLICITTYPE))) {
            throw new IllegalArgumentException("No type given for element " + element.getTagName()
                                               + ", a typeName attribute is required");
        }

        String typeClass = element.getAttribute(ATTR_TYPECLASS);
        if (TYPECLASS_BASIC.equals(typeClass)) {
            return element.getTextContent();
        } else if (TYPECLASS_ARRAY.equals(typeClass)) {
            ModelType arrayType = domain != null ? domain.getModelType("?[]") : null;
            if (arrayType == null) {
                arrayType = new ModelTypeArray(domain, "?[]", new ModelTypeUnknown(domain));
            }
            return ((ModelTypeXMLSupport) arrayType).fromXML(element, m, domain, msf, xmlSettings);
        }
        return ModelTypeCompound.fromXML(null, element, m, domain, msf, xmlSettings);
    }

    public static String toString(Node node)
    {
        return toString(node, false, "UTF-8");
    }

    /**
     * Serializes node, with an XML declaration naming encoding if withDeclaration is set.
     */
    public static String toString(Node node, boolean withDeclaration, String encoding)
    {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withDeclaration ? "no" : "yes");
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException("Could not serialize " + node, e);
        }
    }
}
