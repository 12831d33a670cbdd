/*
 * Writes models to DOM elements and reads them back through the dispatcher, with and without a
 * registered type. An element's typeName picks a registered type, and without one its typeClass or
 * its plain structure decides what is built. The settings map turns strict checks on: no extra
 * elements, and an explicit type on every element. Also checks that a type turned into a model can
 * be rebuilt in another domain.
 */
package com.dorvavia.model;

import com.dorvavia.model.ModelDomainBaseTest.Address;
import com.dorvavia.model.ModelDomainBaseTest.Person;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import junit.framework.TestCase;

/**
 * A model to XML and back.
 */
public class ModelXMLUtilTest extends TestCase
{
    private static Document newDocument() throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Wraps the string in an InputSource so the parser reads characters directly, and returns only
     * the root element.
     */
    private static Element parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
    }

    public void testBeanToXmlAndBack() throws Exception
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        p.setName("Ann");
        p.setAge(42);
        p.setNicks(new String[] {"a", "b"});
        p.setAddress(new Address());
        p.getAddress().setCity("Oslo");
        p.getProps().put("k", "v");

        // The cast to Object selects the toXML overload taking an Object; the root element is
        // named "person".
        Element xml = ModelDomainBase.toXML((Object) new PojoAsModel(domain, p), newDocument(), "person");
        assertEquals(Person.class.getName(), xml.getAttribute(ModelXMLUtil.ATTR_TYPENAME));

        // Going through the string form tests that the XML survives text output; the other
        // arguments are left null.
        Object back = ModelXMLUtil.fromXMLDispatcher(parse(ModelXMLUtil.toString(xml)), null, null, domain, null, null);
        // The result is a model wrapping a new Person, which unwrapModel gives back so its fields
        // can be checked directly.
        Person q = (Person) PojoAsModel.unwrapModel((Model) back);
        assertEquals("Ann", q.getName());
        assertEquals(42, q.getAge());
        assertEquals("b", q.getNicks()[1]);
        assertEquals("Oslo", q.getAddress().getCity());
        assertEquals("v", q.getProps().get("k"));
    }

    public void testUntypedXmlIsMap() throws Exception
    {
        // With no type and no domain, both the attribute a and the child elements become entries
        // of a map model, and nested elements become nested maps.
        Model m = (Model) ModelXMLUtil.fromXMLDispatcher(parse("<m a=\"1\"><b>x</b><c><d>y</d></c></m>"),
                                                         null, null, null, null, null);
        assertEquals("1", m.getAttribute("a"));
        assertEquals("x", m.getAttribute("b"));
        assertEquals("y", ModelPathUtil.get(m, "c/d"));
    }

    public void testTypeNameRules() throws Exception
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        domain.getOrCreateModelTypeBean(Person.class, true);
        String xml = "<p typeName=\"" + Person.class.getName() + "\"><name>Bo</name><x>1</x></p>";
        // By default the unknown element x is tolerated and the known field name is still set from
        // its text.
        Model m = (Model) ModelXMLUtil.fromXMLDispatcher(parse(xml), null, null, domain, null, null);
        assertEquals(Person.class.getName(), m.getModelType().getName());
        assertEquals("Bo", m.getAttribute("name"));

        Map settings = new HashMap();
        settings.put(ModelXMLUtil.XMLFLAG_NOEXTRAATTRIBUTES, "true");
        try {
            // The same XML is rejected once extra elements are not allowed.
            ModelXMLUtil.fromXMLDispatcher(parse(xml), null, null, domain, null, settings);
            fail("unknown element x accepted");
        } catch (UnknownAttributeException e) {
        }
        try {
            ModelXMLUtil.fromXMLDispatcher(parse("<p typeName=\"no.Such\"/>"), null, null, domain, null, null);
            fail("unknown typeName accepted");
        } catch (IllegalArgumentException e) {
        }
        // The settings still hold the previous flag, so this call runs with both checks on.
        settings.put(ModelXMLUtil.XMLFLAG_REQUIREEXPLICITTYPE, "true");
        try {
            ModelXMLUtil.fromXMLDispatcher(parse("<p><a>1</a></p>"), null, null, domain, null, settings);
            fail("element without type accepted");
        } catch (IllegalArgumentException e) {
        }
    }

    public void testTypeInfo() throws Exception
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        ModelType mt = domain.getOrCreateModelTypeBean(Person.class, true);
        assertEquals(ModelXMLUtil.TYPECLASS_BEAN, ModelXMLUtil.getTypeClass(mt));
        assertEquals(ModelXMLUtil.TYPECLASS_ARRAY, ModelXMLUtil.getTypeClass(mt.getAttributeType("nicks")));
        assertEquals(ModelXMLUtil.TYPECLASS_MAP, ModelXMLUtil.getTypeClass(mt.getAttributeType("props")));
        assertEquals(ModelXMLUtil.TYPECLASS_BASIC, ModelXMLUtil.getTypeClass(mt.getAttributeType("age")));

        // a type written as a model is read back as a type of the same class
        ModelType copy = ModelDomainBase.createModelTypeFromModel(((ModelTypeXMLSupport) mt).getModelTypeAsModel(),
                                                                   new ModelDomainBase("other", true));
        assertTrue(copy instanceof ModelTypeBean);
        assertTrue(copy.getAttributeType("nicks").isArray());

        // without a type, the typeClass decides how an element is read
        Object list = ModelXMLUtil.fromXMLDispatcher(parse("<l typeClass=\"array\"><i>a</i><i>b</i></l>"), null, null, domain, null, null);
        assertEquals(java.util.Arrays.asList("a", "b"), list);
        // A basic element returns its text content, so the escaped entities come back as the
        // literal string "<b/>".
        assertEquals("<b/>", ModelXMLUtil.fromXMLDispatcher(parse("<v typeClass=\"basic\">&lt;b/&gt;</v>"), null, null, domain, null, null));
    }
}
