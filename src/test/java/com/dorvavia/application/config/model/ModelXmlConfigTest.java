/*
 * Drives ModelConfig.apply from XML, either resource files under /config/<name>Bean.xml or inline
 * strings through a StringReader. Each test checks the resulting bean state by equals, or checks
 * that a ConfigurationRuntimeException's message contains an expected phrase. The tryApply helpers
 * build minimal documents naming one ExpectBean attribute, optionally with a typeName. The
 * tryApplyArray helpers do the same for the matching "List" attribute with one element.
 * assertFailure runs both forms so a rule has to hold for single values and for list elements
 * alike.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.application.config.model.models.AbstractBean;
import com.dorvavia.application.config.model.models.EnumBean;
import com.dorvavia.application.config.model.models.ExpectBean;
import com.dorvavia.application.config.model.models.ExtendsBean;
import com.dorvavia.application.config.model.models.ListBean;
import com.dorvavia.application.config.model.models.NestedBean;
import com.dorvavia.application.config.model.models.NoConstructorBean;
import com.dorvavia.application.config.model.models.SimpleBean;
import com.dorvavia.application.config.model.models.UndeterminedBean;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for configuration of models from xml files
 */
public class ModelXmlConfigTest {
    ModelConfig config;

    @Before
    public void setup() {
        // A fresh ModelConfig per test.
        config = new ModelConfig();
    }

    @Test
    public void configureSimpleBean() {
        SimpleBean simple = new SimpleBean();
        // getStream loads the XML from the classpath, and apply fills the given bean in place.
        config.apply(getStream("simple"), simple);

        assertEquals(new SimpleBean("name1", 101), simple);
    }

    @Test
    public void configureListBean() {
        ListBean list = new ListBean();
        config.apply(getStream("list"), list);
        // The expected bean is built with setters, including the array field, and compared to the
        // configured one with equals.
        ListBean expect = new ListBean();
        expect.setStrings(Arrays.asList("string1", "string2"));
        expect.setBeans(Arrays.asList(new SimpleBean("name1", 1)));
        expect.setUpper(Arrays.asList(new SimpleBean("name2", 2), new SimpleBean("name3", 3)));
        expect.setArray(new SimpleBean[]{new SimpleBean("name4", 4)});
        assertEquals(expect, list);
    }

    @Test
    public void configureUndetermined() {
        UndeterminedBean bean = new UndeterminedBean();
        // Lists and fields of general declared types get a mix of SimpleBean and ExtendsBean, so
        // the concrete class is chosen per element from the XML.
        config.apply(getStream("undetermined"), bean);
        assertEquals(Arrays.asList(new SimpleBean("simple", 999), new ExtendsBean("extend", 999, "customValue")),
                bean.getAnySimple());
        assertEquals(Arrays.asList(new SimpleBean("simpleInAny", 999), new ExtendsBean("extendInAny", 999, "customValue")),
                bean.getAny());
        assertEquals(new ExtendsBean("anyExtends", 101, null),
                bean.getAnyObject());

        assertEquals(Arrays.asList(new SimpleBean("InCustomList", 999)), bean.getCustomList());

    }
    
    @Test
    public void toplevelInterface() {
        NoConstructorBean bean = new NoConstructorBean("hihi");
        
        // Configuring an existing NoConstructorBean succeeds and replaces "hihi" with "hoho".
        // invalid_bean_configuration expects naming that class as the typeName of a nested
        // attribute to be refused.
        config.apply(getStream("noconstructor"), bean);
        
        assertEquals("hoho", bean.getHaha());
    }

    /**
     * It should be possible to configure subclasses as beans as long as they match the requested
     * attribute name and type. Arrays should be possible to supply on the same form.
     */
    @Test public void verify_ok_assignments() {
        // Each pair checks the single attribute and its "List" form with the same typeName.
        tryApply("object", SimpleBean.class);
        tryApplyArray("object", SimpleBean.class);
        tryApply("simple", ExtendsBean.class);
        tryApplyArray("simple", ExtendsBean.class);
        tryApply("inter", ExtendsBean.class);
        tryApplyArray("inter", ExtendsBean.class);
        tryApplyArray("custom", SimpleBean.class);
    }

    /**
     * It should be possible to configure enums specified with the same name
     */
    @Test public void verify_enum() {
        EnumBean enumBean = new EnumBean();
        // The enum is given by constant name as element text.
        config.apply(new StringReader("<model><enum>SECOND</enum></model>"), enumBean);
        assertEquals(EnumBean.ENUM.SECOND, enumBean.getEnum());
    }

    @Test public void verify_invalid_enum_value() {
        try {
            // THIRD is not expected to be an EnumBean.ENUM constant, and the error must mention
            // "Invalid enum value".
            config.apply(new StringReader("<model><enum>THIRD</enum></model>"), new EnumBean());
            fail("Should not be able to decode invalid enum values");
        } catch (ConfigurationRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid enum value"));
        }
    }

    /**
     * It should be invalid to put a SimpleBean in a field of type ExtendsBean.
     * It should be invalid to configure instances of abstract classes.
     * Supplying the type of the object to configure is not valid if its an abstract class or interface.
     */
    @Test public void invalid_bean_configuration() {
        // Arguments are the attribute, the typeName (empty means the attribute is written without
        // one), the failure text and the expected message fragment.
        assertFailure("extend", SimpleBean.class.getName(), "Can not assign a base class to a subclass",
                "Invalid typeName parameter, can not assign");
        assertFailure("object", "", "Should not be able to instantiate unkonwn beans",
                "Missing typeName parameter");
        assertFailure("object", AbstractBean.class.getName(), "Can not instansiate an abstract class",
                "Missing typeName parameter, refusing to configure model of type");
        assertFailure("object", NoConstructorBean.class.getName(), "Can not instansiate an abstract class",
                "Missing typeName parameter, refusing to configure model of type");
        assertFailure("inter", "", "Should not be able to instantiate interfaces",
                "Missing typeName parameter, refusing to configure model of type");
        assertFailure("inter", SimpleBean.class.getName(),
                "Should not be able to assign a class that does not implement interface",
                "Invalid typeName parameter, can not assign");
        try {
            // The custom list is checked only in its list form; a NestedBean element must be
            // rejected.
            tryApplyArray("custom", NestedBean.class.getName());
            fail("Should not be able to put NestBeans in a custom list of type SimpleBean");

        } catch (ConfigurationRuntimeException e) {
            String msg = "Invalid typeName parameter, can not assign";
            assertTrue("Expected " + msg + " but got " + e.getMessage(), e.getMessage().contains(msg));
        }
    }

    /**
     * If either apply does not throw, fail raises an AssertionError, which is not caught here and
     * so ends the test.
     */
    private void assertFailure(String expect, String supply, String errorMessage, String expectError) {
        try {
            tryApply(expect, supply);
            fail(errorMessage);
        } catch (ConfigurationRuntimeException e) {
            assertTrue("Expected " + expectError + " but got " + e.getMessage(), e.getMessage().contains(
                    expectError));
        }
        try {
            tryApplyArray(expect, supply);
            fail(errorMessage);
        } catch (ConfigurationRuntimeException e) {
            assertTrue("Expected " + expectError + " but got " + e.getMessage(), e.getMessage().contains(
                    expectError));
        }
    }
    private void tryApplyArray(String expect, Class<?> supply) {
        tryApplyArray(expect, supply.getName());
    }
    /**
     * For ("custom", "a.B") this produces <model><customList><element
     * typeName="a.B"></element></customList></model>.
     */
    private void tryApplyArray(String expect, String supply) {
        String stream = "<model><" + expect + "List><element typeName=\"" + supply + "\"></element></" +
                expect + "List></model>";
        // An empty supply drops the typeName attribute entirely instead of writing typeName="".
        if ("".equals(supply)) {
            stream = "<model><" + expect + "List><element></element></" + expect + "List></model>";
        }
        config.apply(new StringReader(stream), new ExpectBean());
    }

    private void tryApply(String expect, Class<?> supply) {
        tryApply(expect, supply.getName());
    }

    private void tryApply(String expect, String supply) {
        // For ("simple", "a.B") this produces <model><simple typeName="a.B"></simple></model>.
        String stream = "<model><" + expect + " typeName=\"" + supply + "\"></" + expect + "></model>";
        if (supply.equals("")) {
            stream = "<model><" + expect + "></" + expect + "></model>";
        }
        config.apply(new StringReader(stream), new ExpectBean());
    }

    private InputStream getStream(String name) {
        // For "list" the path is "/config/listBean.xml". The leading slash resolves it from the
        // classpath root, and getResourceAsStream returns null when the file is absent.
        String path = "/config/" + name + "Bean.xml";
        InputStream stream = getClass().getResourceAsStream(path);
        return stream;
    }
}
