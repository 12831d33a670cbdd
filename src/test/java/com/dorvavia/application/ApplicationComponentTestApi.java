/*
 * Reusable reflective contract tests for one ApplicationComponent, which a test subclass must
 * supply through setApplicationComponent before any test runs. The tests check several rules:
 * runtime exceptions declared on the interface must be redeclared by the implementation; each
 * setter must pair with a getter over copied configuration objects that have a public no-arg
 * constructor, a meaningful toString and rejection of null; the lifecycle must allow init and
 * destroy to succeed once each; init(null) must be rejected; and public DEFAULT name constants
 * must match the component's names. The PropertiesModifier visibly changes a configuration object,
 * and setters can be excluded by name.
 */
package com.dorvavia.application;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.mockito.Mockito;

public class ApplicationComponentTestApi extends MockBase
{
    /**
     * The ApplicationComponent to be tested.
     */
    private ApplicationComponent _ac;

    /**
     * The property modifier used to modify the properties of the application
     * component.
     */
    private PropertiesModifier _mod = new PropertiesModifier();

    /**
     * The names of the set methods that should be skipped by the test.
     */
    private Set<String> _settersToSkip = new HashSet<String>();

    public ApplicationComponentTestApi()
    {

    }

    /**
     * The default modifier leaves objects unchanged, so testConfigParameters fails its toString
     * difference check unless a modifier that really changes the object is set here.
     */
    public void setModifier(PropertiesModifier mod)
    {
        _mod = mod;
    }

    /**
     * Names are compared with Method.getName only, so skipping a name skips every overload with
     * that name.
     */
    public void setSkipSetters(Set<String> settersToSkip)
    {
        _settersToSkip = settersToSkip;
    }

    /**
     * Set the ApplicationComponent that should be tested.
     */
    public void setApplicationComponent(ApplicationComponent ac)
    {
        // Every test dereferences this field, so it must be set before any test method runs.
        this._ac = ac;
    }

    /**
     * This class will be used to "modify" the properties of the tested
     * application component.
     */
    public static class PropertiesModifier
    {
        public PropertiesModifier()
        {

        }

        /**
         * The only real requirement here is that two different object of the
         * same property type {@link PropertiesModifier#modify(Object)} on on
         * of them should result in some difference in it's toString() method.
         * 
         */
        public void modify(Object property)
        {
            // Does nothing, which deliberately makes testConfigParameters fail until a subclass
            // supplies a real modifier.
            return;
        }
    }

    /**
     * Test if all public methods of {@link ApplicationComponent}#methods declares to throw
     * a subclass of {@link RuntimeException}if such an exception is declared in the
     * methods of the interface.
     */
    @SuppressWarnings("unchecked")
    public void testRuntimeExceptionDeclaration() throws Exception
    {
        // Only methods declared directly on ApplicationComponent are checked, not those it
        // inherits from other interfaces.
        Method[] methods = ApplicationComponent.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            Class[] exceptions = m.getExceptionTypes();
            for (int j = 0; j < exceptions.length; j++)
            {
                // Checked exceptions are skipped; the compiler already limits what an
                // implementation may declare for them.
                if (RuntimeException.class.isAssignableFrom(exceptions[j]))
                {
                    Class[] acExceptions = null;
                    Class klass = _ac.getClass();
                    // Walks up from the concrete class and stops at the first class that declares
                    // a method with the same name and parameter types, which is the implementation
                    // actually called.
                    while (true)
                    {
                        try
                        {
                            acExceptions = klass.getDeclaredMethod(m.getName(),
                                                                   m.getParameterTypes()).getExceptionTypes();
                            break;
                        } catch (NoSuchMethodException e)
                        {
                            // don't care, check will happen at an superclass
                            // anyway!
                        }

                        klass = klass.getSuperclass();
                    }

                    boolean foundThrows = false;
                    // The implementation passes if it declares the same type or a subclass. For
                    // example, an interface declaring RuntimeException is satisfied by an
                    // implementation declaring IllegalStateException.
                    for (int k = 0; k < acExceptions.length; k++)
                    {
                        if (exceptions[j].isAssignableFrom(acExceptions[k]))
                        {
                            foundThrows = true;
                            break;
                        }
                    }


                    if (!foundThrows)
                    {
                        fail("Method '" + m
                                     + "' does not declare that it throws '"
                                     + exceptions[j] + "'.");
                    }

                }
            }
        }

    }

    /**
     * Test that for each set method 'set...(...)' there also exists a get
     * method 'get...()'.
     * 
     * The get method shall retrieves a "configuration" object, and set method shall set
     * this object.
     * 
     * {@link IllegalArgumentException} shall be thrown when the set method is called with
     * null as param.
     * 
     * Test all of them at the same time.
     * 
     * A configuration object should with this test:
     * 
     * 1. Have a public default constructor with good default values.
     * 
     * 2. implement #toString()
     */
    @SuppressWarnings("unchecked")
    public void testConfigParameters() throws Exception
    {
        List<Method> methods = new ArrayList<Method>();

        Class klass = _ac.getClass();
        String name = klass.getName();
        // Collects methods declared by the concrete class and its superclasses, stopping before
        // either framework base class or Object. Setters inherited from those bases are therefore
        // never tested.
        while (!"com.dorvavia.application.AbstractApplicationComponent".equals(name)
               && !"com.dorvavia.application.ApplicationComponentBase".equals(name)
               && !"java.lang.Object".equals(name))
        {
            methods.addAll(Arrays.asList(klass.getDeclaredMethods()));
            klass = klass.getSuperclass();
            name = klass.getName();
        }

        List<Method> setters = new ArrayList<Method>();
        for (Iterator<Method> iter = methods.iterator(); iter.hasNext();)
        {
            Method method = iter.next();
            // Any name starting with "set" counts, whatever its parameters. A setter of another
            // shape fails the assertions below, so such methods belong in the skip set.
            if (method.getName().startsWith("set")
                && !_settersToSkip.contains(method.getName()))
            {

                setters.add(method);
            }
        }

        for (Iterator<Method> iter = setters.iterator(); iter.hasNext();)
        {
            Method set = iter.next();
            Method get = null;
            // Derives the getter by swapping the prefix, so setFooSettings pairs with the
            // no-argument method getFooSettings.
            String getName = "get" + set.getName().substring(3);
            Class clazz = _ac.getClass();
            // Unlike the setter search, the getter search covers the whole hierarchy, including
            // the base classes excluded above.
            while (clazz != null)
            {
                try
                {
                    get = clazz.getDeclaredMethod(getName);
                    break;
                } catch (NoSuchMethodException e)
                {
                    clazz = clazz.getSuperclass();
                }
            }

            assertNotNull("Found no get method '" + getName + "' for set method '"
                    + set + "'.", get);

            Class[] params = set.getParameterTypes();
            assertEquals("'" + set + "' should have one parameter.", 1, params.length);

            Class propClass = params[0];

            // Requires exact type equality, so a getter that returns a subtype or supertype of the
            // setter's parameter fails.
            assertTrue("Set method param type of '" + set
                               + "' is not returned by '" + get + "'.",
                       propClass.equals(get.getReturnType()));

            Constructor defaultConstructor = null;
            Object[] noArgs = new Object[0];

            boolean foundPublicConstructor = false;
            try
            {
                // getConstructor finds only a public no-argument constructor. If there is none,
                // fail() throws, so defaultConstructor is never null past this point.
                defaultConstructor = propClass.getConstructor();
                foundPublicConstructor = true;
            } catch (NoSuchMethodException e)
            {
            }
            if (!foundPublicConstructor)
                fail("Property type '"
                             + propClass
                             + "' should have default constructor with _good_ default values.");


            // new instance with default values
            Object prop1 = defaultConstructor.newInstance(noArgs);
            // prop1 only proves that the modifier changes toString. prop2 stays a pristine default
            // until it has been compared with the component's initial value.
            Object prop2 = defaultConstructor.newInstance(noArgs);

            String beforeModify = prop1.toString();
            _mod.modify(prop1);
            String afterModify = prop1.toString();

            assertTrue("Strings should be non equal!, "
                               + "NOTE! toString should be implemented on '"
                               + propClass
                               + "' and make sure PropertiesModifier.modify()"
                               + " is set and correctly implemented in the test case.",
                       !beforeModify.equals(afterModify));

            // The get.toString() on a new not set object should always equals prop2
            Object gettedNew = get.invoke(_ac, noArgs);
            // A component that was never configured must already hold a non-null default.
            assertNotNull("Call to '" + get + "' on new AC should not be null.",
                          gettedNew);

            // Compares toString rather than equals, because configuration types are only required
            // to implement toString.
            assertEquals("Call to '" + get + "' on new AC should return default value.",
                         prop2.toString(),
                         gettedNew.toString());

            // set, and test that get.toString equals prop2.toString()
            set.invoke(_ac, prop2);

            Object getted1 = get.invoke(_ac, noArgs);
            Object getted2 = get.invoke(_ac, noArgs);

            // The getter must hand out a fresh copy on every call rather than its stored instance,
            // while still reflecting the set value.
            assertTrue("'" + get + "' should return a clone.", prop2 != getted1);

            assertTrue("'" + get + "' should return a clone.", prop2.toString().equals(
                                                                                       getted1.toString()));

            assertTrue("'" + get + "' should return a clone.", getted2 != getted1);

            // modify prop2. Should not modify prop2's copy in AC
            _mod.modify(prop2);

            // The caller's object has been changed after the set, so a setter that kept the
            // reference instead of copying it would make these strings equal.
            assertTrue("'" + set + "' should clone.",
                       !prop2.toString().equals(get.invoke(_ac, noArgs).toString()));

            // set again and check if getted equals prop2 again.
            set.invoke(_ac, prop2);

            // Setting the modified prop2 again must replace the stored copy, proving that the
            // setter takes effect on repeated calls.
            assertEquals("'" + set + "' should actually set.", prop2.toString(),
                         get.invoke(_ac, noArgs).toString());

            // check that IllegalArgumentException is thrown if null is passed!
            Class[] declaredExceptions = set.getExceptionTypes();
            boolean declaresIllegalArgument = false;
            // Only an exact IllegalArgumentException declaration counts; a declared subclass or
            // superclass does not satisfy the check.
            illegalEx:
            for (int j = 0; j < declaredExceptions.length; j++)
                if (declaredExceptions[j] == IllegalArgumentException.class)
                {
                    declaresIllegalArgument = true;
                    break illegalEx;
                }

            assertTrue("Method " + set + ", does not declare to throw "
                               + "IllegalArgumentException",
                       declaresIllegalArgument);

            try
            {
                // The null is wrapped in an array so that it is passed as the setter's single
                // argument and not taken as an absent argument list.
                set.invoke(_ac, new Object[] { null });
                fail("Should get IllegalArgument if null is passed");
            } catch (InvocationTargetException e)
            {
                // Reflection wraps anything the setter throws in InvocationTargetException, so the
                // actual exception is inspected through getTargetException.
                if (!(e.getTargetException() instanceof IllegalArgumentException))
                {
                    fail("Wrong type of exception: " + e.getTargetException());
                }
            }
        }
    }

    /**
     * Test that init/destroy works correctly.
     * 
     * @throws Exception
     */
    public void testInitDestroy() throws Exception
    {
        Application app = mockApp("app");
        // Makes the application resolve the compound name back to the component under test, which
        // init may look up.
        Mockito.when(app.getApplicationComponent(_ac.getCompoundName())).thenReturn(_ac);
        // The lifecycle is one-shot: destroy before init fails, init and destroy each succeed
        // exactly once in that order, and init is refused after a successful destroy.
        assertFalse("Premature destroy should return false.", _ac.destroy());
        assertTrue("First init should return true.", _ac.init(app));
        assertFalse("Another init should return false.", _ac.init(app));
        assertTrue("First destroy after init should return true.", _ac.destroy());
        assertFalse("Another destroy should return false.", _ac.destroy());
        assertFalse("Init after sucessful destroy should return false.", _ac.init(app));
    }

    /**
     * Only IllegalArgumentException is accepted; any other exception escapes and errors the test.
     */
    public void testIllegalNullInit() throws Exception
    {
        try
        {
            _ac.init(null);
            fail("Previous line should throw exception.");
        } catch (IllegalArgumentException e)
        {

        }

    }

    public void testNames() throws Exception
    {
        Field module = null;
        Field component = null;
        Field compound = null;

        try
        {
            // getField searches public fields including inherited ones, so the constants may be
            // declared on a superclass.
            module = _ac.getClass().getField("DEFAULT_MODULE_NAME");
            component = _ac.getClass().getField("DEFAULT_COMPONENT_NAME");
            compound = _ac.getClass().getField("DEFAULT_COMPOUND_NAME");

        } catch (NoSuchFieldException e)
        {
            fail("Expected field to exists: " + e.getMessage());
        }

        assertTrue("DEFAULT_MODULE_NAME    should be public.",
                   (module.getModifiers() & Modifier.PUBLIC) != 0);
        assertTrue("DEFAULT_COMPONENT_NAME should be public.",
                   (component.getModifiers() & Modifier.PUBLIC) != 0);
        assertTrue("DEFAULT_COMPOUND_NAME  should be public.",
                   (compound.getModifiers() & Modifier.PUBLIC) != 0);

        assertTrue("DEFAULT_MODULE_NAME    be String.", module.getType().equals(
                                                                                 String.class));
        assertTrue("DEFAULT_COMPONENT_NAME be String.", component.getType().equals(
                                                                                   String.class));
        assertTrue("DEFAULT_COMPOUND_NAME  be String.", compound.getType().equals(
                                                                                  String.class));

        String moduleDefault = (String)module.get(_ac);
        String componentDefault = (String)component.get(_ac);
        String compoundDefault = (String)compound.get(_ac);

        // check test functionality
        assertEquals("Strings should be equal.", moduleDefault + "_" + componentDefault,
                     compoundDefault);

        // The component must have been built with its default names. For example,
        // ApplicationStatusReporter gives "cm", "applicationStatusReporter" and
        // "cm_applicationStatusReporter".
        assertEquals("DEFAULT_MODULE_NAME    should be default.", moduleDefault,
                     _ac.getModuleName());

        assertEquals("DEFAULT_COMPONENT_NAME should be default.", componentDefault,
                     _ac.getComponentName());

        assertEquals("DEFAULT_COMPOUND_NAME  should be default.", compoundDefault,
                     _ac.getCompoundName());

        // Checked independently of the constants, so a component must also keep the
        // module_component joining rule in its own getters.
        assertEquals("Strings should be equal.", _ac.getCompoundName(),
                     _ac.getModuleName() + "_" + _ac.getComponentName());

        assertNotNull("Should not be null.", _ac.getCompoundName());
        assertNotNull("Should not be null.", _ac.getModuleName());
        assertNotNull("Should not be null.", _ac.getComponentName());
    }

}
