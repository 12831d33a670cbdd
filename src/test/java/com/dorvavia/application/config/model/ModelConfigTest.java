/*
 * Tests ModelConfig in two directions: deriving ModelType descriptions from bean classes with
 * configurationType, and copying a filled ModelWrite back onto a bean with apply. A typical test
 * derives a type, creates an instance of it through the domain's store factory, and fills its
 * attributes. A list attribute is itself a model, made from the attribute's own type and used as a
 * java List. The test then applies the model to a fresh bean and compares it by equals. Built-in
 * types such as "java.lang.String", "int" and "?" are looked up by name in config.domain.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.model.models.CustomListBean;
import com.dorvavia.application.config.model.models.EnumBean;
import com.dorvavia.application.config.model.models.LegacyBean;
import com.dorvavia.application.config.model.models.ListBean;
import com.dorvavia.application.config.model.models.NestedBean;
import com.dorvavia.application.config.model.models.SimpleBean;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link com.dorvavia.application.config.model.ModelConfig}.
 */
public class ModelConfigTest {
    ModelConfig config;

    /**
     * A new ModelConfig before each test keeps types registered in one test's domain from being
     * seen by the next.
     */
    @Before
    public void setup() {
        config = new ModelConfig();
    }

    @Test public void test_model_type_has_class_attribute() throws Exception {
        // The derived type exposes the bean class under "p.class", queried here with a null first
        // argument.
        ModelType type = config.configurationType(SimpleBean.class);
        assertEquals(SimpleBean.class, type.getAttribute(null, "p.class"));

        // An instance created from the type carries the same "p.class" value, so a model knows
        // which bean class it describes.
        ModelWrite model = model(type);
        assertEquals(SimpleBean.class, model.getAttribute("p.class"));
    }

    @Test public void test_configure_enum_bean_type() throws Exception {
        ModelType type = config.configurationType(EnumBean.ENUM.class);
        // An enum maps to a basic type rather than to a bean type with attributes.
        assertTrue(type.isBasic());
    }

    @Test public void test_configure_simple_bean_type() throws Exception {
        ModelType type = config.configurationType(SimpleBean.class);
        assertSimpleType(type);
    }

    @Test public void test_configure_listed_bean_type() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        assertListType(type);
    }

    @Test public void test_configure_nested_bean_type() throws Exception {
        ModelType type = config.configurationType(NestedBean.class);
        assertEquals(type("java.lang.String"), type.getAttributeType("name"));
        // The nested "simple" attribute resolves to the same name/age structure as a top-level
        // SimpleBean.
        assertSimpleType(type.getAttributeType("simple"));
    }

    @Test public void test_configured_custom_lists() throws Exception {
        // Each custom list class must show up as an array type of SimpleBean named after the list
        // class.
        assertCustomList(CustomListBean.class, "interfaced", CustomListBean.InterfaceListBean.class);
        assertCustomList(CustomListBean.class, "nested", CustomListBean.NestedListBean.class);
        assertCustomList(CustomListBean.class, "parameterized", CustomListBean.ParameterizedListBean.class);
    }

    @Test public void test_apply_simple_bean_type() throws Exception {
        ModelWrite model = createSimpleModel("name", 10);

        SimpleBean bean = new SimpleBean();
        // apply writes into the existing bean instance, and the result is checked by SimpleBean
        // equality.
        config.apply(model, bean);
        assertEquals(bean, new SimpleBean("name", 10));
    }

    @Test public void test_apply_list_string() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        ModelWrite model = model(type);
        List<String> expectStrings = Arrays.asList("first", "second");
        // The list attribute's model is treated as a java List; String elements are added as plain
        // values, not wrapped in models.
        List<String> stringList = cast(model(type.getAttributeType("strings")));
        stringList.addAll(expectStrings);
        model.setAttribute("strings", stringList);
        ListBean bean = new ListBean();
        config.apply(model, bean);
        assertEquals(expectStrings, bean.getStrings());
    }

    @Test public void test_apply_list_bean() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        ModelWrite model = model(type);
        List<SimpleBean> expectSimple = Arrays.asList(new SimpleBean("first", 1), new SimpleBean("second", 2));
        // The list holds SimpleBean models rather than SimpleBean objects, so apply must turn each
        // element model into a bean.
        List<ModelWrite> simpleModels = Arrays.asList(createSimpleModel("first", 1), createSimpleModel("second", 2));
        List<Model> simpleList = cast(model(type.getAttributeType("beans")));
        simpleList.addAll(simpleModels);
        // The same two element models feed both "beans" and "upper", so both getters are expected
        // to return equal lists.
        model.setAttribute("beans", simpleList);
        List<Model> upperList = cast(model(type.getAttributeType("upper")));
        upperList.addAll(simpleModels);
        model.setAttribute("upper", upperList);
        ListBean bean = new ListBean();
        config.apply(model, bean);
        assertEquals(expectSimple, bean.getBeans());
        assertEquals(expectSimple, bean.getUpper());
    }

    @Test public void test_apply_list_unknown() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        ModelWrite model = model(type);
        List<SimpleBean> expectSimple = Arrays.asList(new SimpleBean("first", 1), new SimpleBean("second", 2));
        List<ModelWrite> simpleModels = Arrays.asList(createSimpleModel("first", 1), createSimpleModel("second", 2));
        // assertListType shows "unknowns" and "lower" have element type "?", yet SimpleBeans are
        // expected, so the bean class must come from each element model.
        List<Model> unknownList = cast(model(type.getAttributeType("unknowns")));
        unknownList.addAll(simpleModels);
        model.setAttribute("unknowns", unknownList);
        List<Model> lowerList = cast(model(type.getAttributeType("lower")));
        lowerList.addAll(simpleModels);
        model.setAttribute("lower", lowerList);
        ListBean bean = new ListBean();
        config.apply(model, bean);
        assertEquals(expectSimple, bean.getUnknowns());
        assertEquals(expectSimple, bean.getLower());
    }

    @Test public void test_apply_list_custom() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        ModelWrite model = model(type);
        List<SimpleBean> expectSimple = Arrays.asList(new SimpleBean("first", 1), new SimpleBean("second", 2));
        List<ModelWrite> simpleModels = Arrays.asList(createSimpleModel("first", 1), createSimpleModel("second", 2));
        // The "custom" attribute has a user-defined list class as its field type, and its elements
        // are still expected to come out as SimpleBeans.
        List<Model> customList = cast(model(type.getAttributeType("custom")));
        customList.addAll(simpleModels);
        model.setAttribute("custom", customList);
        ListBean bean = new ListBean();
        config.apply(model, bean);
        assertEquals(expectSimple, bean.getCustom());
    }

    @Test public void test_apply_array() throws Exception {
        ModelType type = config.configurationType(ListBean.class);
        ModelWrite model = model(type);
        List<SimpleBean> expectSimple = Arrays.asList(new SimpleBean("first", 1), new SimpleBean("second", 2));
        List<ModelWrite> simpleModels = Arrays.asList(createSimpleModel("first", 1), createSimpleModel("second", 2));
        List<Model> arrayList = cast(model(type.getAttributeType("array")));
        arrayList.addAll(simpleModels);
        model.setAttribute("array", arrayList);
        ListBean bean = new ListBean();
        config.apply(model, bean);

        // toArray with a typed empty array yields a SimpleBean[] that deepEquals can compare
        // element by element, since arrays have no value equals of their own.
        SimpleBean[] expectArray = expectSimple.toArray(new SimpleBean[0]);
        assertTrue("Expected " + Arrays.deepToString(expectSimple.toArray()) +
                " but was " + Arrays.deepToString(bean.getArray()),
                Arrays.deepEquals(expectArray, bean.getArray()));
    }

    @Test public void test_apply_nested_beans() throws Exception {
        ModelType type = type(NestedBean.class);
        ModelWrite model = model(type);
        model.setAttribute("name", "name1");
        // A single nested bean is supplied as a SimpleBean model, which apply has to turn into a
        // SimpleBean inside NestedBean.
        model.setAttribute("simple", createSimpleModel("name2", 100));
        NestedBean nested = new NestedBean();
        config.apply(model, nested);
        assertEquals(new NestedBean("name1", new SimpleBean("name2", 100)), nested);
    }

    @Test public void test_apply_nested_list() throws Exception {
        ModelWrite model = model(type(NestedBean.class));
        List<SimpleBean> expectSimple = Arrays.asList(new SimpleBean("first", 1), new SimpleBean("second", 2));
        // Two levels deep: NestedBean's "list" holds a ListBean model whose "beans" list holds
        // SimpleBean models.
        List<Model> list = cast(model(type(ListBean.class).getAttributeType("beans")));
        list.addAll(Arrays.asList(createSimpleModel("first", 1), createSimpleModel("second", 2)));
        ModelWrite listBeanModel = model(type(ListBean.class));
        listBeanModel.setAttribute("beans", list);
        model.setAttribute("list", listBeanModel);
        NestedBean nested = new NestedBean();
        config.apply(model, nested);
        assertEquals(expectSimple, nested.getList().getBeans());
    }

    @Test public void test_support_legacy_untyped_string_lists() {
        ModelWrite model = model(type(LegacyBean.class));
        List<String> data = Arrays.asList("first", "second");
        // The list type comes from the model's own type, not from config.configurationType.
        List<Object> modelList = cast(model(model.getModelType().getAttributeType("untyped")));
        modelList.addAll(data);
        model.setAttribute("untyped", modelList);
        LegacyBean bean = new LegacyBean();

        config.apply(model, bean);
        // Plain strings stored under "untyped" are expected to come back from getTyped.
        assertEquals(data, bean.getTyped());
    }

    /**
     * Checks that the attribute is an array type whose element type equals the one derived for
     * SimpleBean. For NestedListBean the expected name is the nested class's binary name (with
     * '$') followed by "<", SimpleBean's full name and ">".
     */
    private void assertCustomList(Class<?> klass, String listName, Class<?> expect) {
        ModelType container = config.configurationType(klass);
        ModelType list = container.getAttributeType(listName);

        assertTrue("Expected list subclass to be array", list.isArray());
        assertEquals("Expected list element type to be SimpleBean", config.configurationType(SimpleBean.class),
                list.getArrayType());
        assertEquals("Expected list name to be constructed from class name",
                expect.getName() + "<" + SimpleBean.class.getName() + ">", list.getName());
    }

    /**
     * Builds a SimpleBean model with name and age set, e.g. ("first", 1) for the list tests.
     */
    private ModelWrite createSimpleModel(String name, int age) {
        ModelWrite model = model(type(SimpleBean.class));
        model.setAttribute("name", name);
        model.setAttribute("age", age);
        return model;
    }

    /**
     * Expected element types for every ListBean attribute: "?" only for "unknowns" and "lower",
     * String for "strings", SimpleBean for the rest.
     */
    private void assertListType(ModelType type) {
        assertArrayType(type("java.lang.String"), type.getAttributeType("strings"));
        assertArrayType(type(SimpleBean.class), type.getAttributeType("beans"));
        assertArrayType(type("?"), type.getAttributeType("unknowns"));
        assertArrayType(type("?"), type.getAttributeType("lower"));
        assertArrayType(type(SimpleBean.class), type.getAttributeType("upper"));
        assertArrayType(type(SimpleBean.class), type.getAttributeType("array"));
        assertArrayType(type(SimpleBean.class), type.getAttributeType("custom"));
    }

    private void assertSimpleType(ModelType type) {
        assertEquals(type("java.lang.String"), type.getAttributeType("name"));
        assertEquals(type("int"), type.getAttributeType("age"));
    }

    /**
     * The expected element type comes first. The null check makes a missing attribute fail as an
     * assertion instead of a NullPointerException on isArray.
     */
    private void assertArrayType(ModelType arrayType, ModelType listType) {
        assertNotNull(listType);
        assertTrue(listType.isArray());
        assertEquals(arrayType, listType.getArrayType());
    }

    private ModelType type(Class<?> klass) {
        return config.configurationType(klass);
    }

    /**
     * Name lookup in the config's domain; the assertion fails at lookup rather than letting a null
     * type reach a later comparison.
     */
    private ModelType type(String name) {
        ModelType modelType = config.domain.getModelType(name, false, false);
        assertNotNull(modelType);
        return modelType;
    }

    /**
     * Instances use the store factory of the same domain that defined the type.
     */
    private ModelWrite model(ModelType type) {
        return type.newInstance(config.domain.getModelStoreFactory());
    }

    /**
     * Unchecked cast whose target type is inferred from the assignment, so model objects can be
     * assigned to List<String>, List<Model> or List<Object> without a cast at each call site.
     */
    private <T> T cast(Object object) {
        return (T) object;
    }
}
