/*
 * Unit tests for ConnectionProperties built from in-memory property text. They check that
 * three-part keys are grouped by module and object, that ${...} references resolve, including
 * chains and the dollar_brace escape, that null input, loops, unknown, nested, unclosed or empty
 * references and bad versions are rejected, and that a bean is filled through its setters.
 */
package com.dorvavia.application;

import com.dorvavia.test.common.TestBase;

import java.io.StringReader;
import java.util.Properties;

public class ConnectionPropertiesTest extends TestBase {
    /**
     * Creates a connection properties reading from a string.
     */
    public ConnectionProperties createConnectionProperties(String string) throws Exception {
        // Properties.load reads each line as key=value, so the string literals below act as whole
        // property files.
        Properties properties = new Properties();
        properties.load(new StringReader(string));

        return new ConnectionProperties(properties);
    }

    public void testSimple() throws Exception {
        ConnectionProperties cp = createConnectionProperties(
            "connectionPropertiesVersion=1\n" +
            "cm.server.host=test\n" +
            "statistics.server.host=test2\n" +
            "statistics.server.port=2\n");

        // one property, "host"

        Properties properties = cp.getBeanProperties("cm", "server");

        // Only cm.server.host matches; the statistics keys name another module, and the version
        // key and the inserted dollar_brace key split into one part, so genProps skips them.
        assertEquals("Should be one prop.", 1, properties.size());

        assertEquals("Got unexpected string.", "test", properties.get("host"));

        //         two properties here, "host" and "port"
        properties = cp.getBeanProperties("statistics", "server");

        assertEquals("Should be two props.", 2, properties.size());

        assertEquals("Got unexpected string.", "test2", properties.get("host"));
        assertEquals("Got unexpected string.", "2", properties.get("port"));

        // no properties here.
        properties = cp.getBeanProperties("indexserver", "server");

        // No key starts with indexserver, so genProps returns empty Properties rather than null.
        assertEquals("Should be empty.", 0, properties.size());
    }

    public void testResolving() throws Exception {
        ConnectionProperties cp = createConnectionProperties(
            "connectionPropertiesVersion=1\n" +
            "host=test\n" +
            "cm.server.host=${host}\n" +
            "cm.server.escape=${dollar_brace}\n" +
            "port=1099\n" +
            "protocol=rmi\n" +
            "providerUrl=${protocol}://${host}:${port}\n" +
            "cm.server.url=${providerUrl}\n");

        Properties properties = cp.getBeanProperties("cm", "server");

        // host, port, protocol and providerUrl are one-part keys that genProps skips, leaving only
        // the three cm.server keys.
        assertEquals("Should be three props.", 3, properties.size());

        assertEquals("Got unexpected string.", "test", properties.get("host"));
        // ${dollar_brace} takes the preloaded value, the two characters ${, which is inserted as
        // text and never scanned again.
        assertEquals("Got unexpected string.", "${", properties.get("escape"));
        // providerUrl resolves ${protocol}, ${host} and ${port} in turn to rmi, test and 1099,
        // keeping :// and : between them; cm.server.url then copies that result.
        assertEquals("Got unexpected string.", "rmi://test:1099", properties.get("url"));
    }

    public void testProvocingInput() throws Exception {
        ConnectionProperties cp = createConnectionProperties(
            "connectionPropertiesVersion=1\n" +
                "var_lookalike=foo${dollar_brace}bar}foobar\n" +
                "ending=foo}bar{foobar\n" + // A "${" followed by more "}" than "{" should not matter...
                "a=foo\n" +
                "b=${a}\n" +
                "c=${b}\n" +
                "d=${c}\n" +
                "e=${d}\n" +
                "f=${e}\n" +
                "cm.server.host=${a}${b}${c}${d}${e}\n" +
                "cm.server.foo=${var_lookalike}${ending}");

        Properties properties = cp.getBeanProperties("cm", "server");

        assertEquals("Should be two props.", 2, properties.size());

        // Each of ${a} to ${e} resolves down the chain to foo, and each recursive result is stored
        // in resolved, so later lookups find it directly; five copies give foofoofoofoofoo.
        assertEquals("Got unexpected string.", "foofoofoofoofoo", properties.get("host"));
        // var_lookalike gives foo, then ${ from dollar_brace, then bar}foobar copied as is because
        // it holds no ${; ending holds no ${ and is copied whole, so the two join into
        // foo${bar}foobarfoo}bar{foobar.
        assertEquals("Got unexpected string.", "foo${bar}foobarfoo}bar{foobar", properties.get("foo"));
    }

    public void testFaultyInput() throws Exception {
        ConnectionProperties cp;

        // check that null properties gives IllegalArgumentException
        try {
            // The cast picks the Properties constructor, whose null check throws before any
            // parsing.
            cp = new ConnectionProperties((Properties) null);
            fail("Previous line should throw exception.");
        } catch (IllegalArgumentException expected) {
        }

        // check loops
        try {
            // Resolving host reaches ${port}, which reaches ${host} while host is still in
            // resolveStarted, so the loop error is thrown.
            cp = createConnectionProperties(
                "connectionPropertiesVersion=1\n" +
                "host=${port}\n" +
                "port=${host}");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check non existing
        try {
            // port has no entry, so the recursive call receives a null value and throws.
            cp = createConnectionProperties("connectionPropertiesVersion=1\nhost=${port}");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check nested
        try {
            // The text between the first ${ and the first } is hj${ds, which itself contains ${
            // and is rejected as nested.
            cp = createConnectionProperties("connectionPropertiesVersion=1\nhost=ab${hj${ds}sd}sd");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check non close
        try {
            // No } follows the ${.
            cp = createConnectionProperties("connectionPropertiesVersion=1\nhost=ab${hj");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check empty key
        try {
            // ${} yields an empty key.
            cp = createConnectionProperties("connectionPropertiesVersion=1\nhost=ab${}sd");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check missing version
        try {
            // No connectionPropertiesVersion key is present.
            cp = createConnectionProperties("host=localhost");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check wrong version.
        try {
            // foo fails Integer.parseInt.
            cp = createConnectionProperties("connectionPropertiesVersion=foo\nhost=localhost");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }

        // check too high version.
        try {
            // Only version 1 is accepted.
            cp = createConnectionProperties("connectionPropertiesVersion=2\nhost=localhost");
            fail("Previous line should throw exception.");
        } catch (ConnectionPropertiesParseException excepcted) { }
    }

    public void testBeanSimple() throws Exception {
        ConnectionProperties cp = createConnectionProperties(
            "connectionPropertiesVersion=1\n" +
            "cm.server.port=4711\n" +
            "cm.server.host=host00.example\n" +
            "cm.server.flag=true\n");

        // getBean creates MyBean with its no-argument constructor and copies the three cm.server
        // values through setPort, setHost and setFlag, turning the text into int and boolean.
        MyBean bean = cp.getBean("cm", "server", MyBean.class);

        assertEquals("Expected prop loaded.", 4711, bean._port);
        assertEquals("Expected prop loaded.", "host00.example", bean._host);
        assertEquals("Expected prop loaded.", true, bean._flag);
    }

    public void testBeanProvoking() throws Exception {
        ConnectionProperties cp = createConnectionProperties(
            "connectionPropertiesVersion=1\n" +
                "cm.server.port=4711\n" +
                "cm.server.host=\n" +
                "cm.server.flag=true\n");

        MyBean bean = cp.getBean("cm", "server", MyBean.class);

        // An empty value stays the empty string and is still passed to setHost, replacing the
        // default localhost.
        assertEquals("Expected prop loaded.", 4711, bean._port);
        assertEquals("Expected prop loaded.", "", bean._host);
        assertEquals("Expected prop loaded.", true, bean._flag);
    }

    public void testFaultyBean() throws Exception {
    }
    /**
     * Test bean. Fields are readable from the test for easy access.
     */
    public static class MyBean {
        /**
         * Defaults differ from the test values, so each assertion shows that its setter ran;
         * _dummy has neither a setter nor a property.
         */
        int _port = 0;
        String _host = "localhost";
        boolean _flag = false;
        String _dummy = "hej";

        public void setPort(int port) {
            _port = port;
        }

        public void setHost(String host) {
            _host = host;
        }

        public void setFlag(boolean flag) {
            _flag = flag;
        }

        // has no setter - should be ignored
        public String getFoo() {
            return "bar";
        }

    }
}
