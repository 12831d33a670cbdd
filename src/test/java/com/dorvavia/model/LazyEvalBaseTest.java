/*
 * Tests the rules of lazy values: a failed evaluation is not cached, a successful one, null
 * included, is cached, arguments are checked when an invocation is built, and a dynamic path value
 * is read and written through on every access.
 */
package com.dorvavia.model;

import com.dorvavia.model.ModelDomainBaseTest.Address;

import junit.framework.TestCase;

/**
 * Rules of lazy and dynamic evaluation.
 */
public class LazyEvalBaseTest extends TestCase
{
    public void testFailedEvalIsRetried()
    {
        // A one-element array lets the anonymous class count its calls, since a captured local
        // must be final.
        final int[] calls = {0};
        LazyEvalBase lazy = new LazyEvalBase() {
            public Object doEval() {
                if (++calls[0] == 1) {
                    throw new IllegalStateException("first");
                }
                return null;
            }
        };
        try {
            lazy.get();
            fail("exception swallowed");
        } catch (IllegalStateException e) {
        }
        // Traced: call 1 threw, call 2 returns null and is cached, this third get evaluates
        // nothing, so the count stays at 2.
        assertNull(lazy.get());
        assertNull(lazy.get());
        assertEquals("a null value is remembered too", 2, calls[0]);
    }

    public void testInvokeChecksArguments() throws Exception
    {
        try {
            // The null argument for the int parameter of charAt is rejected when the invocation is
            // built, before any get.
            new LazyEvalInvoke(String.class.getMethod("charAt", int.class), "abc", new Object[] {null});
            fail("null for a primitive accepted");
        } catch (IllegalArgumentException e) {
        }
        // charAt(1) on "abc" yields 'b', boxed to a Character to match the expected value.
        assertEquals('b', new LazyEvalInvoke(String.class.getMethod("charAt", int.class), "abc", new Object[] {1}).get());
    }

    public void testDynamicEvalAndLazyModel()
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Address address = new Address();
        address.setCity("Oslo");
        Model source = new PojoAsModel(domain, address);

        // a DynamicEval child follows its path on each read and takes writes
        ModelBase m = new ModelBase(domain);
        // The last argument is the path separator used to follow "city" in the source model.
        m.setAttribute("city", new DynamicEvalModelPath(source, "city", "/"));
        assertEquals("Oslo", m.getAttribute("city"));
        address.setCity("Rome");
        assertEquals("Rome", m.getAttribute("city"));
        // Setting the attribute on m writes through the dynamic value into the address bean, not
        // into m itself.
        m.setAttribute("city", "Bern");
        assertEquals("Bern", address.getCity());

        // the model behind a ModelLazyEval is built on first use only
        LazyEvalBeanModelWrapper wrapper = new LazyEvalBeanModelWrapper(domain, address);
        Model lazy = new ModelLazyEval(wrapper);
        assertEquals("Bern", lazy.getAttribute("city"));
        // Two reads return the same instance, so the wrapper builds its model once and then keeps
        // it.
        assertSame(wrapper.get(), wrapper.get());
    }
}
