/*
 * Exercises ResourceConfig end to end: applying a resource directory to an application, applying
 * explicit resources that must be rejected, and applying edge-case resources that must be
 * accepted. TestAC and CacheSettings are the configured beans, and their field defaults act as
 * markers for whether a resource changed anything.
 */
package com.dorvavia.application.config;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.test.common.TestBase;

public class ResourceConfigTest extends TestBase {
    public void testSimple() throws Exception {
        Application app = new StandardApplication("test");
        TestAC testAC = new TestAC();

        CacheSettings nonDefaultCacheSettings = new CacheSettings();
        nonDefaultCacheSettings._size = 10;
        // Replacing the persistent settings before apply lets the later assertions tell a kept
        // value (size 10) apart from one written by the resource.
        testAC.setPersistentCacheSettings(nonDefaultCacheSettings);

        app.addApplicationComponent(testAC);

        // apply(Application) skips a component whose resource is missing without error, so these
        // assertions are what prove the resource was found.
        ResourceConfig rc = new ResourceConfig("config");
        rc.apply(app);
        // The values 100, true and "foo" are expected to reach the memory settings from the
        // resource.
        assertEquals("size should be set", 100, testAC._memory._size);
        assertEquals("persistent should be set", true, testAC._memory._persistent);
        assertEquals("name should be set", "foo", testAC._memory._name);

        assertEquals("size should be default", 10, testAC._persistent._size);
        assertEquals("persistent should be default", false, testAC._persistent._persistent);
        assertEquals("name should be default", "default", testAC._persistent._name);
    }
    
    public void testFaultyXML() throws Exception {
        TestAC testAC = new TestAC();
        // An empty base is fine here because each call passes a full resource path.
        ResourceConfig rc = new ResourceConfig("");
        
        try {
            // The two-argument apply throws on a missing resource, unlike apply(Application),
            // which logs it and skips the component.
            rc.apply(testAC, "config/no/resource/x.xml");
            fail("apply of config/no/resource/x.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        // The same component is reused throughout, so each later check also confirms that no
        // earlier failed apply touched it.
        assertEquals("size should still be default", -1, testAC._memory._size);
        
        try {
            // ResourceConfig wraps a ConfigurationRuntimeException from ModelConfig with the
            // resource name; any other exception type would escape this catch and fail the test.
            rc.apply(testAC, "config/nonexistentTypeName.xml");
            fail("apply of config/nonexistentTypeName.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);
        
        try {
            rc.apply(testAC, "config/wrongTypeName.xml");
            fail("apply of config/wrongTypeName.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);

        try {
            rc.apply(testAC, "config/wrongTopElement.xml");
            fail("apply of config/wrongTopElement.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);
        
        try {
            rc.apply(testAC, "config/nonAllowedExtraBeans.xml");
            fail("apply of config/nonAllowedExtraBeans.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);
        
        try {
            rc.apply(testAC, "config/nonAllowedExtraBeanAttributes.xml");
            fail("apply of config/nonAllowedExtraBeanAttributes.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);

        try {
            rc.apply(testAC, "config/duplicateAttribute.xml");
            fail("apply of config/duplicateAttribute.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);

        try {
            rc.apply(testAC, "config/duplicateBean.xml");
            fail("apply of config/duplicateBean.xml should throw exception");
        } catch (ConfigurationRuntimeException e) {}
        assertEquals("size should still be default", -1, testAC._memory._size);        
    }

    public void testProvokingXML() throws Exception {
        TestAC testAC = new TestAC();
        ResourceConfig rc = new ResourceConfig("");
        
        // Must apply without error while leaving the memory size at its -1 default.
        rc.apply(testAC, "config/empty.xml");
        assertEquals("size should be set", -1, testAC._memory._size);
     
        // Applies on top of the previous call to the same component, and must set the memory size
        // to 1.
        rc.apply(testAC, "config/noTypeName.xml");
        assertEquals("size should be set", 1, testAC._memory._size);
    }

    /**
     * Minimal component: its compound name selects the resource file, and its public fields let
     * the tests read back what was configured; the lifecycle methods are stubs.
     */
    public static class TestAC implements ApplicationComponent {
        public CacheSettings _memory = new CacheSettings();
        public CacheSettings _persistent = new CacheSettings();

        public void setMemoryCacheSettings(CacheSettings cacheSettings) {
            _memory = cacheSettings;
        }

        public void setPersistentCacheSettings(CacheSettings cacheSettings) {
            _persistent = cacheSettings;
        }

        @Override
        public String getModuleName() {
            return "test";
        }

        @Override
        public String getComponentName() {
            return "client";
        }

        @Override
        public String getCompoundName() {
            // ResourceConfig appends ".xml" to this name under its base path, giving
            // config/test_client.xml in testSimple.
            return "test_client";
        }

        @Override
        public void readConnectionProperties(ConnectionProperties connectionProperties) throws IllegalApplicationStateException,
                ConnectionPropertiesConfigurationException {
        }

        @Override
        public boolean init(Application application) throws IllegalArgumentException {
            return true;
        }

        @Override
        public boolean destroy() {
            return true;
        }

        @Override
        public ApplicationComponentControl getServiceControl() {
            return null;
        }

    }

    /**
     * The defaults -1, false and "default" are the markers the tests compare against to detect
     * untouched settings.
     */
    public static class CacheSettings {
        public int _size = -1;
        public boolean _persistent = false;
        public String _name = "default";

        public void setSize(int size) {
            _size = size;
        }

        public void setPersistent(boolean persistent) {
            _persistent = persistent;
        }

        public void setName(String name) {
            _name = name;
        }
    }
}
