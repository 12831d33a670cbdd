/*
 * Defines the shared test beans, Address and Person, and checks how the model layer sees them:
 * which types their fields get, and how values are read and written by slash paths through beans,
 * arrays, lists and maps. Other test classes in this package import Address and Person, so a
 * change to them affects those tests too. Point covers public fields without accessors, and People
 * a model built on a method instead of a type.
 */
package com.dorvavia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorvavia.model.pojo.FileReference;
import com.dorvavia.model.pojo.ModelTypeFile;
import com.dorvavia.model.pojo.PojoTypeUtil;

import junit.framework.TestCase;

/**
 * A bean and a POJO described as model types, fields read and written by path.
 */
public class ModelDomainBaseTest extends TestCase
{
    public static class Address
    {
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
    }

    /**
     * Holds one field for each attribute kind checked below: basic values, a nested bean, an
     * array, a list, a map and an excluded field.
     */
    public static class Person
    {
        private String name;
        private int age;
        private Address address;
        private String[] nicks;
        private List<Address> homes = new ArrayList<Address>();
        private Map<String, String> props = new HashMap<String, String>();
        /**
         * Starts non-null so an excluded field still has a value that the model must not show.
         */
        private String secret = "s";
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
        public String[] getNicks() { return nicks; }
        public void setNicks(String[] nicks) { this.nicks = nicks; }
        public List<Address> getHomes() { return homes; }
        public void setHomes(List<Address> homes) { this.homes = homes; }
        public Map<String, String> getProps() { return props; }
        public void setProps(Map<String, String> props) { this.props = props; }
        /**
         * Excluded getter and setter: the type has no attribute "secret", so its attribute type is
         * null.
         */
        @ExcludeFromModel
        public String getSecret() { return secret; }
        @ExcludeFromModel
        public void setSecret(String secret) { this.secret = secret; }
    }

    /** A POJO with public fields and no accessors. */
    public static class Point
    {
        public int x;
        public String label;
    }

    public void testBeanFieldsByPath()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        p.setName("Ann");
        p.setAddress(new Address());
        Model m = new PojoAsModel(domain, p);

        assertEquals("Ann", ModelPathUtil.get(m, "name"));
        ModelPathUtil.set(m, "address/city", "Oslo");
        // The string "42" is converted to the int property on write, so the getter then returns
        // 42.
        ModelPathUtil.set(m, "age", "42");
        assertEquals("Oslo", p.getAddress().getCity());
        assertEquals(42, p.getAge());
        assertEquals("Oslo", ModelPathUtil.get(m, "address/city"));
    }

    public void testBeanModelGivesTheBeanItControls()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        BeanModel m = new BeanModel(domain, new Person());
        m.setAttribute("name", "Ann");
        assertEquals("Ann", ((Person) m.getBean()).getName());
    }

    public void testTypeAttributes()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        ModelType mt = domain.getOrCreateModelTypeBean(Person.class, true);
        assertTrue(mt instanceof ModelTypeBean);
        // The created type is registered under the bean's class name and found again there as the
        // same instance.
        assertSame(mt, domain.getModelType(Person.class.getName()));
        assertTrue(mt.getAttributeType("age").isBasic());
        assertTrue(mt.getAttributeType("nicks").isArray());
        // A List field is reported as an array just like the String[] field.
        assertTrue(mt.getAttributeType("homes").isArray());
        assertTrue(mt.getAttributeType("props") instanceof ModelTypeMap);
        assertTrue(mt.getAttributeType("address").isCompound());
        assertNull(mt.getAttributeType("secret"));
        // @ModelTypeClass names the type class; enums are basic
        assertTrue(domain.getOrCreateModelTypeBean(FileReference.class, true) instanceof ModelTypeFile);
        assertTrue(domain.getOrCreateModelTypeBean(java.util.concurrent.TimeUnit.class, true).isBasic());

        // Registering the public-field class gives the same type instance that a later lookup by
        // class returns.
        ModelType pt = PojoTypeUtil.registerSimplePojoType(domain, Point.class);
        assertSame(pt, domain.getOrCreateModelTypeBean(Point.class, true));
        Point point = new Point();
        ModelWrite pm = (ModelWrite) new PojoAsModel(domain, point);
        pm.setAttribute("label", "origin");
        // The int is boxed on the call and written to the public field x.
        pm.setAttribute("x", 3);
        assertEquals("origin", point.label);
        assertEquals(3, point.x);
    }

    public void testArrayListAndMapByPath()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        p.setNicks(new String[] {"a", "b"});
        Address home = new Address();
        home.setCity("Rome");
        p.getHomes().add(home);
        p.getProps().put("k", "v");
        Model m = new PojoAsModel(domain, p);

        // A numeric segment indexes the array, "homes/0/city" goes through a list element into a
        // bean, and "props/k" looks up a map key.
        assertEquals("b", ModelPathUtil.get(m, "nicks/1"));
        assertEquals("Rome", ModelPathUtil.get(m, "homes/0/city"));
        assertEquals("v", ModelPathUtil.get(m, "props/k"));
        ModelPathUtil.set(m, "props/k", "w");
        assertEquals("w", p.getProps().get("k"));
    }

    /** Looks up a person by name through a method, as a model with no type or domain. */
    public static class People
    {
        /**
         * Builds a fresh Person from the name on every call, so nothing is stored between lookups.
         */
        public Person find(String name)
        {
            Person p = new Person();
            p.setName(name);
            return p;
        }
    }

    public void testPathThroughABeanOfAModelWithoutDomain() throws Exception
    {
        Model m = new ModelOnMethod(new People(), "find");
        // The first segment "Ann" becomes the argument to find, and "name" is then read from the
        // returned bean.
        assertEquals("Ann", ModelPathUtil.get(m, "Ann/name"));
    }

    public void testListShrinksBySize()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person p = new Person();
        p.getHomes().add(new Address());
        p.getHomes().add(new Address());
        Model m = new PojoAsModel(domain, p);

        // Setting the size pseudo-attribute to 1 cuts the two-element list down to one, and the
        // size then reads back as 1.
        ModelPathUtil.set(m, "homes/size", 1);
        assertEquals(1, p.getHomes().size());
        assertEquals(1, ModelPathUtil.get(m, "homes/size"));
    }
}
