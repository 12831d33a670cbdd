/*
 * Tests DynamicMBeanWrapper over a DynamicManagedObjectWrapper that wraps a small bean, MyClass.
 * Before each test, setUp builds a fresh bean with foo 17 and bar true. The tests check live
 * attribute reads, filtering of unknown names, refusal of writes and operations, the reported
 * class name, and the behaviour when the wrapped object is null.
 */
package com.dorvavia.management.jmx;

import com.dorvavia.management.DynamicManagedObjectWrapper;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import junit.framework.TestCase;

public class DynamicMBeanWrapperTest extends TestCase
{
    static final int DEFAULT_FOO = 17;
    static final boolean DEFAULT_BAR = true;
    MyClass object;
    DynamicMBeanWrapper mBean;

    public DynamicMBeanWrapperTest(String name)
    { 
        super(name);
    }

    public void setUp() throws Exception
    {
        // A new bean for each test keeps the changes made in testGetAttribute from reaching other
        // tests.
        object = new MyClass(DEFAULT_FOO, DEFAULT_BAR);
        mBean = new DynamicMBeanWrapper(new DynamicManagedObjectWrapper(object));
    }

    public void testGetAttribute() throws Exception
    {
        // Foo and Bar are the attribute names the tests expect for getFoo and isBar.
        assertEquals("Unexpected value for attribute Foo", new Integer(object.foo), mBean.getAttribute("Foo"));
        assertEquals("Unexpected value for attribute Bar", new Boolean(object.bar), mBean.getAttribute("Bar"));
        // A change to the bean after the wrapper is built must show up in the next read, because
        // getAttribute fetches the value each time.
        object.foo += 19;
        object.bar = !object.bar;
        assertEquals("Unexpected value for attribute Foo", new Integer(object.foo), mBean.getAttribute("Foo"));
        assertEquals("Unexpected value for attribute Bar", new Boolean(object.bar), mBean.getAttribute("Bar"));
        try {
            // No FooBar attribute is expected from MyClass, so this read must throw.
            mBean.getAttribute("FooBar");
            fail("Expected AttributeNotFoundException for attribute FooBar");
        } catch (AttributeNotFoundException e) {
        }
    }

    public void testGetAttributes() throws Exception
    {
        // Two of the four names are unknown. The result must keep the known ones in request order,
        // Foo then Bar, and skip the rest without error.
        String[] names = new String[] {"Foo", "FooBar", "Bar", "HELLO!"};
        AttributeList aList = mBean.getAttributes(names);
        assertNotNull("getAttributes() returned null", aList);
        assertEquals("Unexpected AttributeList size", 2, aList.size());
        Attribute attribute = (Attribute)aList.get(0);
        assertEquals("Unexpected name for attribute 0", "Foo", attribute.getName());
        assertEquals("Unexpected value for attribute 0", new Integer(object.foo), attribute.getValue());
        attribute = (Attribute)aList.get(1);
        assertEquals("Unexpected name for attribute 1", "Bar", attribute.getName());
        assertEquals("Unexpected value for attribute 1", new Boolean(object.bar), attribute.getValue());
    }

    public void testSetAttribute() throws Exception
    {
        Attribute attribute = new Attribute("Foo", new Integer(19));
        try {
            // A known name and an unknown one must both be refused, since the wrapper has no
            // writable attributes.
            mBean.setAttribute(attribute);
            fail("Expected AttributeNotFoundException from setAttribute()");
        } catch (AttributeNotFoundException e) {
        }
        attribute = new Attribute("FooBar", null);
        try {
            mBean.setAttribute(attribute);
            fail("Expected AttributeNotFoundException from setAttribute()");
        } catch (AttributeNotFoundException e) {
        }
    }

    public void testSetAttributes() throws Exception
    {
        AttributeList attributes = new AttributeList();
        attributes.add(new Attribute("Foo", new Integer(19)));
        attributes.add(new Attribute("FooBar", null));
        // Both entries are refused, so the returned list of set attributes is empty rather than
        // null.
        AttributeList aList = mBean.setAttributes(attributes);
        assertNotNull("setAttributes() returned null", aList);
        assertEquals("Unexpected AttributeList size", 0, aList.size());
    }

    public void testInvoke() throws Exception
    {
        try {
            // Even a getter name cannot be invoked as an operation.
            mBean.invoke("getFoo", null, null);
            fail("Expected ReflectionException from invoke()");
        } catch (ReflectionException e) {
        }
    }

    public void testGetMBeanInfo() throws Exception
    {
        MBeanInfo mBeanInfo = mBean.getMBeanInfo();
        assertNotNull("getMBeanInfo() returned null", mBeanInfo);
        // The MBeanInfo class name is expected to be the wrapped bean's class, not the wrapper's.
        assertEquals("MBeanInfo contained wrong class name", MyClass.class.getName(),
                mBeanInfo.getClassName());
    }

    public void testWrappedNull() throws Exception
    {
        // With null wrapped, no attributes are expected. Every read is refused or filtered out,
        // and the class name falls back to the wrapper class itself.
        mBean = new DynamicMBeanWrapper(new DynamicManagedObjectWrapper(null));
        try {
            mBean.getAttribute("FooBar");
            fail("Expected AttributeNotFoundException for attribute FooBar");
        } catch (AttributeNotFoundException e) {
        }
        String[] names = new String[] {"Foo", "FooBar", "Bar", "HELLO!"};
        AttributeList aList = mBean.getAttributes(names);
        assertNotNull("getAttributes() returned null", aList);
        assertEquals("Unexpected AttributeList size", 0, aList.size());
        Attribute attribute = new Attribute("FooBar", null);
        try {
            mBean.setAttribute(attribute);
            fail("Expected AttributeNotFoundException from setAttribute()");
        } catch (AttributeNotFoundException e) {
        }
        try {
            mBean.setAttribute(attribute);
            fail("Expected AttributeNotFoundException from setAttribute()");
        } catch (AttributeNotFoundException e) {
        }
        MBeanInfo mBeanInfo = mBean.getMBeanInfo();
        assertNotNull("getMBeanInfo() returned null", mBeanInfo);
        assertEquals("MBeanInfo contained wrong class name", DynamicManagedObjectWrapper.class.getName(),
                mBeanInfo.getClassName());
    }

    /**
     * Only getFoo and isBar are public non-void getters in this bean. The other three methods are
     * a plain method, a protected getter and a void getter, and none of them should become an
     * attribute.
     */
    public static class MyClass
    {
        int foo;
        boolean bar;

        public MyClass(int foo, boolean bar)
        {
            this.foo = foo;
            this.bar = bar;
        }

        public int getFoo()
        {
            return foo;
        }

        public boolean isBar()
        {
            return bar;
        }

        // Not a getter, so not expected as an attribute
        public void foobar()
        {
        }

        /*
         * Not public, so not expected as an attribute
         */
        protected boolean isFooBar()
        {
            return true;
        }

        /* Getter name but void type, so not expected as an attribute
         */
        public void getFooBar()
        {
        }

    }
}
