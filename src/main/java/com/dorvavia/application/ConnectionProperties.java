package com.dorvavia.application;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.model.BeanModel;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelUtil;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds properties for all external services. Using proeprties file on disk
 * this API provides simple way to read the properties values. Values may refer
 * to other properties, but not in a loop (including themselves).
 *
 * <h4>Format version 1</h4>
 * Format version 1 follows this syntax:
 * <ul>
 * <li>A property named 'connectionPropertiesVersion' must be present
 * <li>All other properties are on this form:
 * 'service_name.property_name.bean_property=some value'
 * </ul>
 *
 * Properties are arranged by <i>service name</i> for instance 'cm'. Each service
 * may in turn keep properties for multiple <i>objects</i> like 'server'. For each
 * <i>object</i> there may be multiple <i>properties</i> matching BeanInfo
 * properties of some standard Java class, for instance 'port' or 'host'.<br/>
 *
 * Example properties:
 *
 * <pre>
 *
 * # Version must be indicated:
 * connectionPropertiesVersion=1
 *
 * # The port property is used at the server.
 * cm.server.port=5000
 *
 * </pre>
 *
 * There may be multiple services, and for each service multiple objects, and for
 * each object multiple properties.
 *
 * <pre>
 *
 * # The host property is used at the server.
 * cm.server.host=localhost
 *
 * # More services, other names.
 * indexserver.server.port=5001
 * indexserver.server.host=localhost
 *
 * </pre>
 *
 * The names may be anything at all. Value may link to other properties for
 * resolving values:
 *
 * <pre>
 *
 * common.cm.host=localhost
 * cm.server.host=${common.cm.host}
 *
 * </pre>
 *
 */
@PublicApi
public class ConnectionProperties {

    private final static Logger LOG = LogUtil.getLog();

    /**
     * Required in every input, and getVersion accepts only 1. It is resolved like any other key,
     * but genProps skips it because it has no dots.
     */
    private final static String VERSION_KEY = "connectionPropertiesVersion";

    /**
     * The resolved copy: every ${...} reference is already replaced, so lookups never see raw
     * placeholders. Only this copy is kept.
     */
    private final Properties _connectionProperties;

    /**
     * Maps module name to a map keyed by object name. Access is guarded by synchronizing on this
     * map itself.
     */
    private final Map _modules;

    /**
     * One domain serves all getBean calls, and model types for bean classes are obtained from it.
     */
    private final ModelDomain _modelDomain;

    private final int _version;

    /**
     * Takes <code>Properties</code> as the source for loading. Until this
     * object is GCed the <code>Properties</code> should be left intact.
     *
     * @param connectionProperties
     *            connection properties
     * @throws IllegalArgumentException
     *             if <code>connectionProperties</code> is <code>null</code>
     * @throws ConnectionPropertiesParseException
     *             if those properties could not be parsed as ok connection
     *             properties
     */
    public ConnectionProperties(Properties connectionProperties) throws IllegalArgumentException,
            ConnectionPropertiesParseException {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

        // The version is checked before values are resolved. A file without a valid version fails
        // on that, even when its values are also malformed.
        _version = getVersion(connectionProperties);

        // this will throw exception on any on wrong values.
        _connectionProperties = resolveValues(connectionProperties);
        _modules = new HashMap();
        _modelDomain = new ModelDomainBase("connectionPropertiesModelDomain", true);
    }

    /**
     * Retrieve connection properties from a backup directory if url fails. Use
     * the same as {@link BackedupConnectionProperties#retrieveAndBackup}.
     *
     * @param connectionPropertiesUrl
     *            properties url to retrieve.
     * @param backupDirectoryPath
     *            absolute path to directory or null.
     * @throws IllegalArgumentException
     *             if <code>connectionProperties</code> is <code>null</code>
     * @throws ConnectionPropertiesParseException
     *             if those properties could not be parsed as ok connection
     *             properties
     * @throws IOException
     *             if cache is used, but not readable or writable, or if url
     *             cannot be read.
     */
    public ConnectionProperties(URL connectionPropertiesUrl, String backupDirectoryPath)
            throws IllegalArgumentException, ConnectionPropertiesParseException, IOException {
        this(BackedupConnectionProperties.retrieveAndBackup(connectionPropertiesUrl, backupDirectoryPath));
    }

    /**
     * Retrieve connection properties from a backup directory if url fails. Use
     * the same as
     * {@link BackedupConnectionProperties#retrieveAndBackup(URL)}.
     *
     * @param connectionPropertiesUrl
     *            properties url to retrieve.
     * @throws IllegalArgumentException
     *             if <code>connectionProperties</code> is <code>null</code>
     * @throws ConnectionPropertiesParseException
     *             if those properties could not be parsed as ok connection
     *             properties
     * @throws IOException
     *             if cache is used, but not readable or writable, or if url
     *             cannot be read.
     */
    public ConnectionProperties(URL connectionPropertiesUrl) throws IllegalArgumentException,
            ConnectionPropertiesParseException, IOException {
        this(BackedupConnectionProperties.retrieveAndBackup(connectionPropertiesUrl));
    }

    /**
     * Loads the properties from a classpath resource instead of a URL.
     */
    public ConnectionProperties(String resourceName) throws ConnectionPropertiesParseException, IOException {
        this(BackedupConnectionProperties.retrieveFromClasspath(resourceName));
    }

    /**
     * Initializes any bean with the properties available. Any bean may not
     * have more properties then the associated bean.
     * @param <T>
     *
     * @param moduleName
     *            name of the module to take properties from
     * @param propertyName
     *            name of the property to take properties from
     * @param beanClass
     *            the class that should be instantiated using zero-argument
     *            constructor. Properties within this class will be set using
     *            this objects setters.
     * @return the bean created or <code>null</code> if no properties were available.
     * @throws IllegalArgumentException
     * @throws ConnectionPropertiesConfigurationException
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean(String moduleName, String propertyName, Class<T> beanClass)
            throws IllegalArgumentException, ConnectionPropertiesConfigurationException {

        // beanClass is not checked here. A null one fails inside the try and surfaces as
        // ConnectionPropertiesConfigurationException.
        ConfigUtil.checkNotNullParam(moduleName, "moduleName");
        ConfigUtil.checkNotNullParam(propertyName, "propertyName");

        try {

            // The bean is created before properties are looked up. A class without an accessible
            // zero-argument constructor therefore fails even when no properties exist.
            T bean = beanClass.newInstance();

            Properties beanProperties = getBeanProperties(moduleName, propertyName);

            // No matching keys gives null, not a default-initialized bean.
            if (0 == beanProperties.size()) {
                return null;
            }

            ModelType modelType = _modelDomain.getOrCreateModelTypeBean(beanClass, true);

            ModelWrite beanModel = new BeanModel(_modelDomain, modelType, bean);

            ModelBase connectionModel = new ModelBase(_modelDomain, modelType, new ModelStoreInMap(beanProperties));

            ModelUtil.copy(connectionModel, beanModel, true, true, true, false, true, false);

            return bean;
        } catch (Exception e) {
            throw new ConnectionPropertiesConfigurationException(e);
        }
    }

    /**
     * Check the version of this connection properties files. If properties
     * version is not supported it throws an exception.
     *
     * @param unresolvedProperties
     *            resource
     * @return the version of the properties.
     * @throws ConnectionPropertiesParseException
     *             if version was wrong or not specified.
     */
    @SuppressWarnings("boxing")
    private int getVersion(Properties unresolvedProperties) throws ConnectionPropertiesParseException {

        // Read from the unresolved input, so the version value itself cannot use ${...}
        // references.
        String versionString = unresolvedProperties.getProperty(VERSION_KEY);

        if (null == versionString) {
            throw new ConnectionPropertiesParseException("No version in connection properties, expected to find key '"
                                                                 + VERSION_KEY + "' with a version number.");
        }

        int version;
        try {
            version = Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            throw new ConnectionPropertiesParseException("Could not parse '" + versionString + "' to number for '"
                                                                 + VERSION_KEY + "'.", e);
        }

        // Only format version 1 exists. Values of 2 or higher, and 0 or negative values, are
        // rejected alike.
        if (1 != version) {
            throw new ConnectionPropertiesParseException("Connection properties version (" + version
                                                                 + "), is not supported. Supported versions are "
                                                                 + "1, see package documentation for more"
                                                                 + " information.");
        }

        return version;
    }

    /**
     * Never returns null: an unknown module or object gives empty Properties.
     */
    Properties getBeanProperties(String moduleName, String propertyName) throws IllegalArgumentException,
            ConnectionPropertiesParseException {

        Properties properties;

        // The whole lookup runs under the lock, so concurrent callers for the same module see one
        // per-module map.
        synchronized (_modules) {
            Map acProperties = (Map) _modules.get(moduleName);

            // The first request for a module creates its empty object map, even if that module has
            // no properties.
            if (null == acProperties) {
                acProperties = new HashMap();
                _modules.put(moduleName, acProperties);
            }

            Properties beanProperties = (Properties) acProperties.get(propertyName);

            if (null == beanProperties) {
                beanProperties = genProps(moduleName, propertyName);
            }

            properties = beanProperties;

        }
        return properties;
    }

    /**
     * Generate all properties for named object in named service.
     *
     * @param moduleName
     *            name of the module to take properties from
     * @param propertyName
     *            name of the property to take properties from
     * @return properties indicated by module and object, or empty properties.
     * @throws ConnectionPropertiesParseException
     */
    private Properties genProps(String moduleName, String propertyName) throws ConnectionPropertiesParseException {
        Properties properties = new Properties();

        // Scans every key on each call, so the cost grows with the total number of properties.
        Enumeration e = _connectionProperties.keys();

        while (e.hasMoreElements()) {

            String key = (String) e.nextElement();

            String[] splitted = StringUtil.split(key, '.');

            // Only keys of the form module.object.property qualify. For example "providerUrl",
            // "cm.server", "dollar_brace" and "a.b.c.d" are skipped.
            if (splitted.length != 3) {
                LOG.fine("Skipping key '" + key + "' when generating for '" + moduleName + "." + propertyName + "'.");
                continue;
            }

            // Matching is exact and case-sensitive. "cm.server.port=5000" yields property "port"
            // with value "5000" for ("cm", "server").
            if (moduleName.equals(splitted[0]) && propertyName.equals(splitted[1])) {
                properties.put(splitted[2], _connectionProperties.get(key));
            }
        }

        return properties;
    }

    /**
     * Iterate and replace ${foo} with property foo.
     *
     * @param unresolved
     * @return resolved values according to version specified
     * @throws ConnectionPropertiesParseException
     *             if some key in some value does not exist, or if some value
     *             refers to another value in some loop. Also on malformed
     *             input.
     */
    private static Properties resolveValues(Properties unresolved) throws ConnectionPropertiesParseException {

        // Seeded with dollar_brace before any input is read, so ${dollar_brace} yields a literal
        // "${". An input key of that name is skipped by the null check below.
        Properties resolved = new Properties();

        // bit of a hack but allow escaping "${"

        resolved.put("dollar_brace", "${");

        // One set serves the whole run. A key enters it when its resolution starts and stays
        // there. Finished keys are found in resolved first, so only unfinished ones can trigger
        // the loop error.
        Set resolveStarted = new HashSet();

        for (Iterator i = unresolved.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();

            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            // Keys already resolved as a dependency of an earlier key are not resolved twice. The
            // resolved values do not depend on iteration order.
            if (resolved.get(key) == null) {
                resolved.put(key, resolveValue(unresolved, resolved, resolveStarted, value, key));
            }
        }
        return resolved;
    }

    /**
     * @param unresolved
     *            basic properties, may not be altered here
     * @param resolved
     *            resolved values according to version specified
     * @param resolveStarted
     *            set of keys started resolving to prevent value loops
     * @param key
     *            key to start resolving on
     * @return resolved value for value which should be associated with key
     * @throws ConnectionPropertiesParseException
     *             if some key in some value does not exist, or if some value
     *             refers to another value in some loop. Also on malformed
     *             input.
     */
    private static String resolveValue(Properties unresolved, Properties resolved, Set resolveStarted, String value,
                                       String key) throws ConnectionPropertiesParseException {

        /*
         * Since we do not check right here right now if we are like a.b.c=${a.b.c}
         * we need to check this all the time. ;-).
         */
        if (null == value) {
            // Reached when a ${name} refers to a key absent from the input. Top-level values read
            // from the entry set are never null.
            throw new ConnectionPropertiesParseException("Value for key '" + key + "' does not exist, aborting.");
        }

        // A key seen again before it has finished resolving means a cycle. Examples are
        // host=${port} with port=${host}, or a=${a}.
        if (resolveStarted.contains(key)) {
            throw new ConnectionPropertiesParseException("Key value loop involving key '" + key + "', aborting.");
        }

        resolveStarted.add(key);

        String result = "";
        String toParse = value;

        // Scans left to right. Text inserted from a reference is appended to result and never
        // rescanned, so a resolved "${" stays literal.
        for (; ; ) {

            int start = toParse.indexOf("${");

            if (-1 == start) {
                result += toParse;
                break;
            }

            // The first '}' after the '${' closes the reference. A '}' with no preceding '${' is
            // ordinary text.
            int end = toParse.indexOf("}", start + 2);

            if (end == -1) {
                throw new ConnectionPropertiesParseException(
                        "Could not parse value '" + value + "' for key '" + key + "', '${' not followed by '}'.");
            }

            result += toParse.substring(0, start);

            String insertKey = toParse.substring(start + 2, end);

            if (insertKey.length() == 0) {
                throw new ConnectionPropertiesParseException("Value '" + value + "' contains empty '${}', aborting.");
            }

            // For "ab${hj${ds}sd}sd" the name between the first '${' and the first '}' is
            // "hj${ds", which this rejects.
            if (insertKey.indexOf("${") != -1) {
                throw new ConnectionPropertiesParseException("Could not parse value '" + value + "' for key '" + key
                                                                     + "', nested '${', aborting.");
            }

            String insertValue = (String) resolved.get(insertKey);

            // A reference not yet resolved is resolved on demand and stored. Each key is therefore
            // resolved at most once, however often it is referenced.
            if (null == insertValue) {
                // keep a recursive memory for detecting cycles.
                insertValue = resolveValue(unresolved, resolved, resolveStarted, (String) unresolved.get(insertKey), insertKey);
                resolved.put(insertKey, insertValue);
            }

            toParse = toParse.substring(end + 1);

            result += insertValue;
        }

        return result;
    }
}
