/*
 * Tests copying between models under a filter, counting model accesses with a tracer, and lazy
 * method invocations that run either once or on every read.
 */
package com.dorvavia.model;

import com.dorvavia.model.ModelDomainBaseTest.Person;

import junit.framework.TestCase;

/**
 * Copy, trace and lazily evaluate models.
 */
public class ModelCopyUtilTest extends TestCase
{
    /**
     * Counts its calls so the test can tell how often a lazy invocation really ran.
     */
    public static class Counter
    {
        public int calls;
        /**
         * Each call raises the count first, so the values go "v1", "v2", "v3".
         */
        public String next() { return "v" + (++calls); }
    }

    public void testCopyTraceAndLazy() throws Exception
    {
        ModelDomainBase domain = new ModelDomainBase("test", true);
        Person source = new Person();
        source.setName("Ann");
        source.setAge(42);
        ModelBase target = new ModelBase(domain);
        target.setAttribute("name", "Bo");

        // copy only into empty target values
        ModelCopyUtil.copy(new PojoAsModel(domain, source), target, new ModelCopyFilter() {
            public boolean applyCopy(Object sourceValue, Object targetValue) {
                return targetValue == null;
            }
        });
        // Traced: name was "Bo" already and is kept, age was empty and becomes 42; the copy with
        // the allow-all filter then overwrites name with "Ann".
        assertEquals("Bo", target.getAttribute("name"));
        assertEquals(42, target.getAttribute("age"));
        ModelCopyUtil.copy(new PojoAsModel(domain, source), target, new ModelCopyAllFilter());
        assertEquals("Ann", target.getAttribute("name"));

        ModelTracer tracer = new ModelTracer(true, true, true);
        ModelTraceHandler handler = new ModelTraceHandler();
        handler.addModelTraceableListener(tracer);
        handler.fireEventGetAttribute("m1", "a/b", "x", "1");
        handler.fireEventGetAttribute("m1", "a/b", "x", "1");
        handler.fireEventGetAttribute("m2", "", "y", "2");
        handler.fireEventSetAttribute("m2", "", "y", "3");
        // Traced: m1 had two gets on path a/b, m2 one get and one set; the assertions expect
        // counts of 2 for m1 and 1 for m2, with path keys "id:path" and attribute keys
        // "id:path/attr", or "id:attr" when the path is empty.
        assertEquals(2, tracer.getIdCount("m1"));
        assertEquals(1, tracer.getIdCount("m2"));
        assertEquals(2, tracer.getPathCount("m1:a/b"));
        assertEquals(2, tracer.getAttributeCount("m1:a/b/x"));
        assertEquals(1, tracer.getAttributeCount("m2:y"));

        Counter counter = new Counter();
        ModelBase m = new ModelBase(domain);
        m.setAttribute("once", new LazyEvalInvoke(Counter.class.getMethod("next"), counter));
        // The false flag turns off caching, so each read calls the method again, while the
        // two-argument form at the line above runs it once.
        m.setAttribute("always", new LazyEvalInvoke(Counter.class.getMethod("next"), counter, null, false));
        assertEquals(0, counter.calls);
        assertEquals("v1", m.getAttribute("once"));
        assertEquals("v1", m.getAttribute("once"));
        assertEquals("v2", m.getAttribute("always"));
        assertEquals("v3", m.getAttribute("always"));
        // Traced: nothing runs on set; once gives v1 and then the cached v1, always gives v2 and
        // v3, so next ran three times.
        assertEquals(3, counter.calls);
    }
}
