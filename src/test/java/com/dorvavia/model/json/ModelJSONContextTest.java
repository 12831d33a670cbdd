/*
 * Turns a bean model into a Gson tree and back, and checks the options on that round trip: with
 * the default settings each object carries its type name under "_type", a "NONE" type setting
 * leaves it out so untyped input cannot be read, and "missing=fail" stops a type from being
 * created on reading. Reading is done by a second context built from the same domain.
 */
package com.dorvavia.model.json;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelDomainBaseTest.Address;
import com.dorvavia.model.ModelDomainBaseTest.Person;
import com.dorvavia.model.PojoAsModel;

import java.util.Collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import junit.framework.TestCase;

/**
 * A model to JSON and back.
 */
public class ModelJSONContextTest extends TestCase
{
    public void testBeanToJsonAndBack()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        p.setName("Ann");
        p.setAge(42);
        p.setNicks(new String[] {"a", "b"});
        p.setAddress(new Address());
        p.getAddress().setCity("Oslo");

        ModelJSONContext context = ModelJSONContext.create(domain);
        // The bean is wrapped as a model first; the null first argument stands for no enclosing
        // context.
        JsonElement json = context.toJSON(context.wrap(null, p));
        JsonObject o = json.getAsJsonObject();
        // The type is written under "_type" as the bean's class name; other fields are stored by
        // property name, nested beans as nested objects.
        assertEquals(Person.class.getName(), o.get("_type").getAsString());
        assertEquals(42, o.get("age").getAsInt());
        assertEquals("Oslo", o.getAsJsonObject("address").get("city").getAsString());

        // The tree is turned into text and parsed back so the round trip also goes through a JSON
        // string.
        String text = context.gson.toJson(json);
        // A fresh context from the same domain reads it, so the result depends only on the JSON
        // and the domain.
        Object back = ModelJSONContext.create(domain).fromJSON(new JsonParser().parse(text), null);
        Person q = (Person) PojoAsModel.unwrapModel((Model) back);
        assertEquals("Ann", q.getName());
        assertEquals(42, q.getAge());
        assertEquals("b", q.getNicks()[1]);
        assertEquals("Oslo", q.getAddress().getCity());
    }

    public void testTypeInfoRules()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        ModelJSONContext none = ModelJSONContext.create(domain, Collections.singletonMap("type", "NONE"));
        // With type info set to NONE the written object has no "_type" member.
        assertFalse(none.toJSON(none.wrap(null, p)).getAsJsonObject().has("_type"));
        try {
            // Without a "_type" member the reader cannot choose a type and throws.
            none.fromJSON(new JsonParser().parse("{\"age\":1}"), null);
            fail("object without _type accepted");
        } catch (IllegalArgumentException e) {
        }
        // A domain created with a false flag, together with missing=fail, must refuse to build the
        // Address type that the JSON names.
        ModelJSONContext noCreate = ModelJSONContext.create(new ModelDomainBase("fixed", false), Collections.singletonMap("missing", "fail"));
        try {
            noCreate.fromJSON(new JsonParser().parse("{\"_type\":\"" + Address.class.getName() + "\"}"), null);
            fail("type created though missing=fail");
        } catch (IllegalArgumentException e) {
        }
    }
}
