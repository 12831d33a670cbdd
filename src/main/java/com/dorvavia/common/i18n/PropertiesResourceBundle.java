/*
 * Exposes a Properties table as a resource bundle, optionally layered over a parent bundle. The
 * parent's keys are added to the key set, and ResourceBundle falls back to the parent's values
 * when a key is missing here.
 */
package com.dorvavia.common.i18n;

import com.dorvavia.common.collections.SetChainer;
import com.dorvavia.common.collections.SetWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class PropertiesResourceBundle extends ExtendedResourceBundle {
    private Properties _properties;
    private Set<String> _keys;

    public PropertiesResourceBundle(final InputStream propertiesInputStream)
            throws IOException {
        // The anonymous subclass loads the stream in its initializer so that this() can stay the
        // first statement; the stream is read but not closed here, so the caller still owns it.
        this(new Properties() {
            {
                load(propertiesInputStream);
            }
        });
    }

    public PropertiesResourceBundle(Properties properties) {
        this(properties, null);
    }

    public PropertiesResourceBundle(Properties properties, ExtendedResourceBundle parent) {
        _properties = properties;

        if (parent != null) {
            // Properties.keySet() is a Set<Object>; its keys are treated as strings here
            _keys = new SetChainer<String>(_properties.keySet(), parent.keySet());

            // Makes ResourceBundle.getObject consult the parent whenever handleGetObject returns
            // null.
            setParent(parent);
        } else {
            _keys = new SetWrapper<String>(_properties.keySet());
        }
    }

    public Properties getProperties() {
        return _properties;
    }

    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }

    /**
     * getProperty yields null for non-String values, which ResourceBundle then treats as a missing
     * key.
     */
    protected Object handleGetObject(String key) {
        return _properties.getProperty(key);
    }

    @Override
    public Set<String> keySet() {
        return _keys;
    }
}
